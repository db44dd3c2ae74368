/*
 * Holds the down_type value that marks queued jobs for making snapshot images.
 */
package kd.imc.rim.common.invoice.recognitionnew.task.handle;

public class FileHandleService {
    /** The down_type of a queued job that makes a file's snapshot image later. */
    public static final String DOWN_TYPE_IMG = "img";
}
