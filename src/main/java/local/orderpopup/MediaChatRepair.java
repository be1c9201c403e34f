package local.orderpopup;

/** Files in the driver chats. */
public final class MediaChatRepair {
    private MediaChatRepair() {
    }

    /** The group chat's request for messages, asking for the file cards (media) beside the texts. */
    public static String groupUrl(String path) {
        return path + (path.contains("?") ? "&" : "?") + "media=1";
    }
}
