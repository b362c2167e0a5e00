package com.telnetec.obiwan.bluetooth;

/**
 * Status of a firmware update, as reported to the UI.
 */
public class FirmwareUpdateStatus {

    /**
     * Only PROGRESS gives progressPercent a meaning.
     */
    public enum Status {
        BEGIN_UPDATE,
        PROGRESS,
    }

    private final Status status;
    private final int progressPercent;

    /**
     * @param status see enum {@link FirmwareUpdateStatus.Status}
     * @param progressPercent if status == {@link Status#PROGRESS},
     *                        between 0 - 100, inclusive. Otherwise irrelevant.
     */
    FirmwareUpdateStatus(Status status, int progressPercent) {
        // This is checked first, because the range check below compares against status.
        if ( status == null ) {
            throw new IllegalArgumentException("Status cannot be null");
        }
        this.status = status;
        this.progressPercent = progressPercent;

        // The range is enforced only for PROGRESS. BEGIN_UPDATE accepts any value, e.g. -1 or 250.
        if (status == Status.PROGRESS) {
            if ( progressPercent < 0 || progressPercent > 100 ) {
                throw new IllegalArgumentException("If status == PROGRESS, progressPercent must " +
                        "be between 0 - 100, inclusive");
            }
        }
    }

    /**
     * @return enum {@link FirmwareUpdateStatus.Status}.
     */
    public Status getStatus() {
        return status;
    }

    /**
     * @return Percentage complete, between 0 - 100, inclusive, if status == {@link Status#PROGRESS};
     * irrelevant otherwise.
     */
    public int getProgressPercent() {
        return progressPercent;
    }

}
