/*
 * Holds one check row: its title, the detail text listed on failure, and the reasons added by
 * addReason, which also sets status 4, the value isFailed tests.
 */
package app.recorder;

public class CheckItem {
    public String title;
    public String detail;
    public int status = 0;
    public String reason;

    public CheckItem() {}

    public boolean isFailed() {
        return status == 4;
    }

    public void addReason(String reason) {
        if (this.reason != null) {
            this.reason += "、" + reason;
        } else {
            this.reason = reason;
        }
        status = 4;
    }

    public CheckItem(String title, String detail) {
        this.title = title;
        this.detail = detail;
    }
}
