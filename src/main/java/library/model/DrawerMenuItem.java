/*
 * Plain holder for one entry: MapActivity.openMenuItem branches on getId, and a page's title and
 * content go to MenuDescActivity.
 */
package library.model;

/**
 * A drawer entry or information page: ids -1 profile, -2 history, -3 referral, otherwise a
 * server page.
 */
public class DrawerMenuItem {

    /**
     * Defaults to 0 when never set, which openMenuItem treats as a server page.
     */
    private int id;
    private String title;
    private String content;
    /**
     * Write-only here: there is no getter for icon.
     */
    private String icon;
    private String type;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
