package com.telnetec.obiwan.core;

/**
 * ConversationMode encapsulates the data for how others in groups can talk.
 * The mode is determined by the group's talk permission, its floor control setting
 * and whether the user is a leader of the group.
 */
public enum ConversationMode {
    /**
     * In DEFAULT mode, push to talk is enabled.
     */
    DEFAULT,

    /**
     * In RECEIVE_ONLY, the member is not allowed to speak. 
     */
    RECEIVE_ONLY,

    /**
     * In FLOOR_CONTROL mode, only a single speaker may talk at a time.
     */
    FLOOR_CONTROL;

    /**
     * Computes the conversation mode for a user in a group, which is based on talk permission,
     * floor control and the group membership
     */
    public static ConversationMode computeConversationMode(
            TalkPermission talkPermission, boolean isSingleSpeakerEnabled, boolean isUserLeader) {
        ConversationMode conversationMode;
        // A null permission throws NullPointerException at the switch; a constant without a case
        // reaches the default and throws.
        switch (talkPermission) {
            case DEFAULT:
            case LEADERS_ONLY:
                conversationMode = ConversationMode.DEFAULT;
                break;

            case NO_ONE:
                if (isUserLeader) {
                    conversationMode = ConversationMode.DEFAULT;
                } else {
                    conversationMode = ConversationMode.RECEIVE_ONLY;
                }
                break;

            default:
                throw new RuntimeException("Unhandled talk permission: " + talkPermission);
        }

        // Single speaker only upgrades DEFAULT, so a non-leader in a NO_ONE group stays
        // RECEIVE_ONLY even with it enabled. Leadership matters only under NO_ONE.
        if (conversationMode == ConversationMode.DEFAULT) {
            // Group.floor_control is the single speaker setting in group settings.
            if (isSingleSpeakerEnabled) {
                conversationMode = ConversationMode.FLOOR_CONTROL;
            }
        }

        return conversationMode;
    }
}
