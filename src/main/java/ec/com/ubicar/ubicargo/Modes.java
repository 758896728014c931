package ec.com.ubicar.ubicargo;

/***
 * This enum is used to manage the operation modes of the application
 */
public enum Modes
{
    /**
     * Declaration order fixes each constant's ordinal, so reordering changes ordinal values.
     */
    MD_SENSE,
    MD_FILE
}
