/*
 * Pairs two strings fixed by the constructor; there are no setters, so a built instance never
 * changes.
 */
package by.renteria.transport;

/**
 * A stop of the list: its name and the address of its timetable page.
 */
public class NameList {
    private String name;
    private String url;

    public NameList(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
