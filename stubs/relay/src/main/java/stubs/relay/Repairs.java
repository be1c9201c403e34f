package stubs.relay;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The drivers' bug reports on the relay (/api/drivers/repairs): each report, its attachment, the
 * test build the park's developers attach to it and the driver's feedback on that build.
 */
public final class Repairs {
    /** A report: state queued → working → testing (with url and sha256 of a test build) → confirmed or rejected. */
    public static final class Report {
        public final long id;
        public final String phone, requestId, text;
        public final boolean mediaExpected;
        public volatile byte[] attachment;
        public volatile boolean attachmentComplete;
        public volatile String state = "queued", url = "", sha256 = "";

        Report(long id, String phone, String requestId, String text, boolean mediaExpected) {
            this.id = id;
            this.phone = phone;
            this.requestId = requestId;
            this.text = text;
            this.mediaExpected = mediaExpected;
        }

        JSONObject json() throws JSONException {
            return new JSONObject().put("id", id).put("state", state).put("url", url).put("sha256", sha256);
        }
    }

    public final List<Report> reports = new CopyOnWriteArrayList<>();

    /** A new report, or the one already made under this request id (a retry). */
    Report report(String phone, JSONObject body) throws JSONException {
        for (Report report : reports)
            if (report.phone.equals(phone) && report.requestId.equals(body.getString("request_id"))) return report;
        Report report = new Report(reports.size() + 1, phone, body.getString("request_id"), body.getString("text"), body.optBoolean("media_expected"));
        reports.add(report);
        return report;
    }

    /** The driver's reports, newest first. */
    JSONArray of(String phone) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = reports.size() - 1; i >= 0; i--) if (reports.get(i).phone.equals(phone)) list.put(reports.get(i).json());
        return list;
    }

    Report find(String phone, String id) {
        for (Report report : reports) if (report.phone.equals(phone) && String.valueOf(report.id).equals(id)) return report;
        return null;
    }

    /** Plays the park's developers: a test build for the report is ready at url. */
    public void testBuild(long id, String url, String sha256) {
        Report report = reports.get((int) id - 1);
        report.url = url;
        report.sha256 = sha256;
        report.state = "testing";
    }
}
