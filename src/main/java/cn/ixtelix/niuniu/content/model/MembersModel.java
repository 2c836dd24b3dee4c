/*
 * Collects member strings in a list that starts empty. getMembers returns the list itself, so
 * changes made through it show up here.
 */
package cn.ixtelix.niuniu.content.model;

import java.util.ArrayList;

public class MembersModel {
    private ArrayList<String> members;

    public MembersModel() {
        members = new ArrayList<>();
    }

    public ArrayList<String> getMembers() {
        return members;
    }

    public void addMember(String member) {
        members.add(member);
    }
}
