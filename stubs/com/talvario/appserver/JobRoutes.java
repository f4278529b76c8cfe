package com.talvario.appserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Stand-in for the app server's background-job calls (configuration, fleet recording schedule,
 * live tracking, stolen-vehicle-recovery alerts, drive upload), which can't be had here. The
 * configuration is configuration.json's "default" overlaid with the user's entry, the schedule the
 * user's entry of recording_schedules.json; posts are checked and acknowledged from what was sent.
 */
public class JobRoutes {

    public static void register(AppServerStandIn s) {
        s.routes.put("/mobile/v3/get_configuration", call -> {
            JsonObject all = s.readData("configuration.json").getAsJsonObject();
            JsonObject configuration = new JsonObject();
            for (String entry : new String[]{"default", call.user.get("user_id").getAsString()}) {
                if (all.has(entry)) {
                    for (Map.Entry<String, JsonElement> setting : all.getAsJsonObject(entry).entrySet()) {
                        configuration.add(setting.getKey(), setting.getValue());
                    }
                }
            }
            return AppServerStandIn.Reply.json(configuration);
        });
        s.routes.put("/mobile/v3/get_drive_recording_schedule", call -> {
            JsonObject schedules = s.readData("recording_schedules.json").getAsJsonObject();
            JsonElement schedule = schedules.get(call.user.get("user_id").getAsString());
            return schedule == null ? AppServerStandIn.Reply.error(404, "no recording schedule") : AppServerStandIn.Reply.json(schedule);
        });
        s.routes.put("/mobile/v3/live_tracking", call -> {
            JsonObject update = call.json();
            if (!has(update, "mac") || !has(update, "lat") || !has(update, "lon")) {
                return AppServerStandIn.Reply.error(400, "mac, lat and lon are required");
            }
            return AppServerStandIn.Reply.json(success("mac", update.get("mac")));
        });
        s.routes.put("/mobile/v3/svr_alert", call -> {
            JsonObject alert = call.json();
            if (!has(alert, "mac") || !has(alert, "ts") || alert.get("ts").getAsLong() <= 0) {
                return AppServerStandIn.Reply.error(400, "mac and ts are required");
            }
            return AppServerStandIn.Reply.json(success("mac", alert.get("mac")));
        });
        s.routes.put("/mobile/v3/upload_drive", call -> {
            JsonObject drive = call.json();
            if (!drive.has("tuples") || !drive.get("tuples").isJsonArray()) {
                return AppServerStandIn.Reply.error(400, "tuples are required");
            }
            if (has(drive, "drive_id") && (!has(drive, "start_ts") || !has(drive, "end_ts")
                    || drive.get("end_ts").getAsLong() < drive.get("start_ts").getAsLong())) {
                return AppServerStandIn.Reply.error(400, "a drive needs start_ts <= end_ts");
            }
            JsonObject answer = success("drive_id", drive.get("drive_id"));
            answer.addProperty("tuple_count", drive.getAsJsonArray("tuples").size());
            return AppServerStandIn.Reply.json(answer);
        });
    }

    public static boolean has(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull();
    }

    public static JsonObject success(String key, JsonElement value) {
        JsonObject answer = new JsonObject();
        answer.addProperty("is_success", true);
        answer.add(key, value);
        return answer;
    }
}
