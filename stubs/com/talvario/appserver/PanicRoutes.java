package com.talvario.appserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app server's panic calls (panic_button_alert, panic_alert_media), and, as an
 * open route under /tag-camera/, for the tag camera that a media panic reads over the tag's Wi-Fi
 * (point the tag_wifi_base_url setting at url() + "/tag-camera"). The camera's still image is
 * tag-camera/<path>.jpg of the data folder; its video is an MJPEG clip of that image's frames.
 */
public class PanicRoutes {
    public static final String TAG_CAMERA = "/tag-camera";
    /// frames of a video clip, and the time the tag takes to record each
    public static final int CLIP_FRAMES = 4;
    public static final long FRAME_MS = 50;

    /// the alerts accepted per panic id, in order
    public final Map<String, List<JsonObject>> alerts = new LinkedHashMap<>();
    public final AppServerStandIn server;

    public PanicRoutes(AppServerStandIn server) {
        this.server = server;
    }

    public static void register(AppServerStandIn s) {
        PanicRoutes panic = new PanicRoutes(s);
        s.routes.put("/mobile/v3/panic_button_alert", call -> panic.alert(call, false));
        s.routes.put("/mobile/v3/panic_alert_media", call -> panic.alert(call, true));
        s.openRoutes.put(TAG_CAMERA + "/", panic::camera);
    }

    /// accepts an alert that names its panic (a location-only alert by phone_alert_id, a media
    /// alert by app_panic_info.app_panic_id) and answers how many of that panic's alerts it holds
    public synchronized AppServerStandIn.Reply alert(AppServerStandIn.Call call, boolean media) {
        JsonObject alert;
        try {
            alert = call.json();
        } catch (JsonParseException | IllegalStateException e) {
            return AppServerStandIn.Reply.error(400, "unreadable alert");
        }
        JsonElement panicId = !media ? alert.get("phone_alert_id")
                : alert.has("app_panic_info") ? alert.getAsJsonObject("app_panic_info").get("app_panic_id") : null;
        if (panicId == null || panicId.isJsonNull()) {
            return AppServerStandIn.Reply.error(400, "no panic id");
        }
        String id = panicId.getAsString();
        List<JsonObject> received = alerts.computeIfAbsent(id, k -> new ArrayList<>());
        received.add(alert);
        JsonObject answer = new JsonObject();
        answer.addProperty("is_success", true);
        answer.addProperty("panic_id", id);
        answer.addProperty("alerts_received", received.size());
        return AppServerStandIn.Reply.json(answer);
    }

    public AppServerStandIn.Reply camera(AppServerStandIn.Call call) throws Exception {
        String name = call.path.substring(TAG_CAMERA.length() + 1);
        boolean video = name.equals("cabin-video");
        File image = new File(server.dataDir, "tag-camera/" + (video ? "cabin-image" : name) + ".jpg");
        if (!call.method.equals("GET") || name.contains("/") || !image.isFile()) {
            return AppServerStandIn.Reply.error(404, "no such camera file");
        }
        byte[] frame = Files.readAllBytes(image.toPath());
        if (!video) {
            return new AppServerStandIn.Reply(200, "image/jpeg", frame);
        }
        ByteArrayOutputStream clip = new ByteArrayOutputStream();
        for (int i = 0; i < CLIP_FRAMES; i++) {
            Thread.sleep(FRAME_MS);
            clip.write(frame);
        }
        return new AppServerStandIn.Reply(200, "video/x-motion-jpeg", clip.toByteArray());
    }
}
