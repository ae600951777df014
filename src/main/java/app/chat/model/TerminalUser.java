/*
 * Serializable pairing of a terminal id with a user id, with plain getters and setters and no
 * other logic.
 */
package app.chat.model;

import java.io.Serializable;

public class TerminalUser implements Serializable {
    private int terminalId;

    private int userId;

    public int getTerminalId() {
        return this.terminalId;
    }

    public int getUserId() {
        return this.userId;
    }

    public void setTerminalId(int terminalId) {
        this.terminalId = terminalId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
