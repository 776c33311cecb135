package fensatec.android.login;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks the form of an email address before it is sent to the server: a local part, one "@",
 * and a domain with at least one dot.
 */
public class EmailValidator {

	private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
			+ "[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";

	private Pattern pattern;

	public EmailValidator() {
		pattern = Pattern.compile(EMAIL_PATTERN);
	}

	public boolean isEmailAddress(String email) {
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}
}
