/*
 * One row of the expandable menu: its name, target url, and group and children flags; the tests
 * read menuName from adapter rows.
 */
package org.tortera;

public class MenuModel {

    public String menuName, url;
    public boolean isGroup, hasChildren;

    public MenuModel() {

    }

    public MenuModel(String menuName, String menuIcon, boolean isGroup, boolean hasChildren, String url) {
        this.menuName = menuName;
        this.isGroup = isGroup;
        this.hasChildren = hasChildren;
        this.url = url;
    }
}
