/*
 * Holds a user's permission flags and a live refresh frequency; the flags start as false and the
 * frequency starts at 60. All fields are boxed types, so the setters accept null and the getters
 * then return it, which any caller that unboxes the value must handle.
 */
package ro.pellenex.pelleNex.types;

public class User {

	private Boolean admin = false;
	private Boolean elevated = false;
	private Boolean chat = false;
    private Boolean privateRight = false;
    private Integer liveRefreshFreq = 60;

    public Boolean getAdmin() {
        return admin;
    }

    public Boolean getChat() {
        return chat;
    }

    public Boolean getElevated() {
        return elevated;
    }

    public Integer getLiveRefreshFreq() {
        return liveRefreshFreq;
    }
    public Boolean getPrivateRight() {
        return privateRight;
    }

    public void setAdmin(Boolean admin) {
        this.admin = admin;
    }

    public void setChat(Boolean chat) {
        this.chat = chat;
    }

    public void setElevated(Boolean elevated) {
        this.elevated = elevated;
    }

    public void setLiveRefreshFreq(Integer liveRefreshFreq) {
        this.liveRefreshFreq = liveRefreshFreq;
    }
    public void setPrivateRight(Boolean privateRight) {
        this.privateRight = privateRight;
    }
}
