/*
 * Backs an ExpandableListView with sections as groups and TOC entries as their children, the two
 * lists kept parallel so that children.get(i) holds the entries shown under groups.get(i). Group
 * and child views are inflated from layouts only when no reusable view is passed in. Row ids come
 * from the section and TOC ids rather than positions, which is why stable ids are reported.
 * MucLucActivity builds both lists itself and hands them to the three-argument constructor.
 */
package fensatec.android.mucluc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import fensatec.android.objects.Section;
import fensatec.android.objects.TOC;

import java.util.ArrayList;
import java.util.Iterator;

import sapbao.android.forbes.R;

public class MyExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * Index i of groups pairs with index i of children; both start empty.
     */
    private ArrayList<Section> groups = new ArrayList<Section>();
    private ArrayList<ArrayList<TOC>> children = new ArrayList<ArrayList<TOC>>();
    private Context context;

    public MyExpandableListAdapter(Context context) {

        this.context = context;

    }

    /**
     * Keeps the caller's list references, so later changes to those lists show up in the adapter.
     */
    public MyExpandableListAdapter(Context context, ArrayList<Section> groups, ArrayList<ArrayList<TOC>> children) {
        this.context = context;
        this.groups = groups;
        this.children = children;
    }

    /**
     * Adds a TOC to the children of its section.
     *
     * @param toc
     * @throws ClassNotFoundException if the TOC's section is not in the groups
     */
    public void addItem(TOC toc) throws ClassNotFoundException {
        // A TOC whose section id matches no group is rejected before any list is touched.
        if (!findSection(groups, toc.getSectionID())) {
            throw new ClassNotFoundException("Section doesn't exist.");
        }

        Section section = getSectionInListById(groups, toc.getSectionID());
        int index = groups.indexOf(section);
        // Appends one empty child list when none exists yet at this index, e.g. groups [A, B] with
        // children holding one list: a TOC for B gives index 1, size 1 < 2, so a list is added and
        // the TOC goes into children.get(1).
        if (this.children.size() < index + 1) {
            this.children.add(new ArrayList<TOC>());
        }
        this.children.get(index).add(toc);
    }

    public Object getChild(int groupPosition, int childPosition) {
        return children.get(groupPosition).get(childPosition);
    }

    /**
     * Returns the TOC id, which MucLucActivity's child click listener receives as id and uses to
     * look the TOC up in the database.
     */
    public long getChildId(int groupPosition, int childPosition) {
        TOC toc = children.get(groupPosition).get(childPosition);
        return toc.getTocID();
    }

    /**
     * Reuses convertView when given and fills the page number and title, each prefixed with a
     * space.
     */
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {

        TOC toc = (TOC) getChild(groupPosition, childPosition);
        Section section = (Section) getGroup(groupPosition);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.child_layout, null);
        }

        TextView tv = (TextView) convertView.findViewById(R.id.txtPage);
        tv.setText(" " + toc.getPageNumber());

        TextView tv1 = (TextView) convertView.findViewById(R.id.txtTitle);
        tv1.setText(" " + toc.getTitle());

        return convertView;
    }

    public int getChildrenCount(int groupPosition) {
        return children.get(groupPosition).size();
    }

    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    public int getGroupCount() {
        return groups.size();
    }

    /**
     * Uses the section id rather than the position as the group id.
     */
    public long getGroupId(int groupPostion) {
        return groups.get(groupPostion).getSectionId();
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        Section section = (Section) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.group_layout, null);
        }

        TextView tv = (TextView) convertView.findViewById(R.id.group_title);
        tv.setText(" " + section.getSectionName());

        return convertView;
    }

    /**
     * True because the ids come from the section and TOC data, not from list positions.
     */
    public boolean hasStableIds() {
        return true;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Linear scan that stops at the first section with a matching id.
     */
    private boolean findSection(ArrayList<Section> sections, long sectionId) {
        boolean contain = false;
        for (Section section : sections) {
            if (sectionId == section.getSectionId()) {
                contain = true;
                break;
            }
        }
        return contain;
    }

    /**
     * Returns the first matching section, or null when none matches; addItem checks findSection
     * first.
     */
    private Section getSectionInListById(ArrayList<Section> sections, long sectionId) {
        Section section = null;
        for (Iterator<Section> iterator = sections.iterator(); iterator.hasNext();) {
            Section current = iterator.next();
            if (sectionId == current.getSectionId()) {
                section = current;
                break;
            }
        }
        return section;
    }
}
