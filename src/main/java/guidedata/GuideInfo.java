/*
 * Reads a guide's identity fields from its guide.json when constructed, separately from Guide's
 * lazy reading. Favourite status and session ending are passed on to the SessionService singleton.
 */
package guidedata;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

import session.SessionService;

/**
 * The identity of a guide (id, name, code, package) read from <guideDir>/guide.json.
 */
public class GuideInfo {
    private int id;
    private String name = "";
    private String code = "";
    private String packageName = "";

    public GuideInfo(File guideDir) {
        try {
            byte[] data = Files.readAllBytes(new File(guideDir, "guide.json").toPath());
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            // If the file is missing or the JSON is bad, the fields keep their start values: id 0
            // and empty strings.
            this.id = json.optInt("id", 0);
            this.name = json.optString("name", "");
            this.code = json.optString("code", "");
            this.packageName = json.optString("package", "");
        } catch (IOException | JSONException ex) {
            Log.w("GuideInfo", "cannot read guide info in " + guideDir, ex);
        }
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getCode() {
        return this.code;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public boolean isFavourite() {
        // With no service instance the guide counts as not favourite, and endSession below does
        // nothing.
        SessionService service = SessionService.getInstance();
        return service != null && service.isFavourite(this);
    }

    public void endSession(int sessionId) {
        SessionService service = SessionService.getInstance();
        if (service != null) {
            service.endSession(sessionId);
        }
    }

    @Override
    public String toString() {
        return this.name;
    }
}
