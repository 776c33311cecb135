/*
 * Inherits all of NotifyService's polling and notification behavior unchanged.
 */
package fensatec.android.notifications.services;

public class NotifyReporterService extends NotifyService {

}
