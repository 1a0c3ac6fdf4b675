/*
 * A plain holder of one client's numeric id and its display label, filled through setters and read
 * back through getters.
 */
package ro.pellenex.pelleNex.Database.Types;

/**
 * A client of an admin user, from /Vehicle/GetClientList.
 */
public class Client {
    private int clientId;
    private String label;

    public int getClientId() {
        return clientId;
    }

    public String getLabel() {
        return label;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
