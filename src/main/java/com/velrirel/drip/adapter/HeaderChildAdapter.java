/*
 * Base for the node lists. Group rows are the header strings, and each group's children are the
 * maps stored under its header in the child map. Counting and child lookup both go from header to
 * list, so every header needs an entry in the map. Subclasses add the views, and ids are plain
 * positions.
 */
package com.velrirel.drip.adapter;

import android.widget.BaseExpandableListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * An expandable list of string headers, each with its child rows (maps) found under the header in
 * the child map. Children are selectable unless a subclass says otherwise.
 */
public abstract class HeaderChildAdapter extends BaseExpandableListAdapter {

    protected final List<String> mHeaders;
    protected final HashMap<String, ArrayList<HashMap<String, String>>> mChildren;

    protected HeaderChildAdapter(List<String> headers, HashMap<String, ArrayList<HashMap<String, String>>> children) {
        this.mHeaders = headers;
        this.mChildren = children;
    }

    @Override
    public int getGroupCount() {
        return mHeaders.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A header with no map entry makes get return null and this line throws. An empty list
        // instead gives a group with no rows.
        return mChildren.get(mHeaders.get(groupPosition)).size();
    }

    @Override
    public String getGroup(int groupPosition) {
        return mHeaders.get(groupPosition);
    }

    @Override
    public HashMap<String, String> getChild(int groupPosition, int childPosition) {
        return mChildren.get(mHeaders.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
