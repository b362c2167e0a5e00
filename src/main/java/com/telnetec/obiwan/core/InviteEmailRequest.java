package com.telnetec.obiwan.core;

/**
 * This Object is used when sending out emails to invite people.
 */
public class InviteEmailRequest {
    String supplied_content;
    String target_email;

    public InviteEmailRequest() {
    }

    /**
     * Setters store values as given; nothing here checks the email format or the content.
     */
    public void setSuppliedContent(String supplied_content) {
        this.supplied_content = supplied_content;
    }

    public void setTargetEmail(String target_email) {
        this.target_email = target_email;
    }

}
