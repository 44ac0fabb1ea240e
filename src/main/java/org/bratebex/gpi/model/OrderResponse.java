package org.bratebex.gpi.model;

/**
 * The server's answer to an order: status "success", or another status with a reason and a
 * description of what was wrong.
 */
public class OrderResponse {
    private String status;
    private String reason;
    private String description;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
