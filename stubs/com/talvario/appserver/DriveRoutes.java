package com.talvario.appserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The app-server stand-in's drive calls: the drive list (from the data folder's
 * drives/<user_id>.json, each drive with its processing_sequence), the drive labels (kept per user
 * as they are set, each with the label sequence it was set at) and the AWS tokens for the results
 * bucket (S3Routes accepts only tokens issued here).
 */
public class DriveRoutes {
    /// per user secret: drive id -> label as set, with "sequence"
    public final Map<String, Map<String, JsonObject>> labels = new HashMap<>();
    public final Map<String, Integer> labelSequences = new HashMap<>();
    public final Set<String> issuedAccessKeys = new HashSet<>();

    public static DriveRoutes register(AppServerStandIn s) {
        DriveRoutes r = new DriveRoutes();
        s.routes.put("/mobile/v3/get_drive_list", call -> r.driveList(s, call));
        s.routes.put("/mobile/v3/get_drive_labels", call -> r.getLabels(call));
        s.routes.put("/mobile/v3/set_drive_labels", call -> r.setLabels(call));
        s.routes.put("/mobile/v3/get_aws_tokens", call -> r.awsTokens());
        return r;
    }

    public static int sequenceOf(AppServerStandIn.Call call, String name) {
        String value = call.query.get(name);
        return value == null ? 0 : Integer.parseInt(value);
    }

    /// the drives processed after the sequence sent, and the newest sequence
    public AppServerStandIn.Reply driveList(AppServerStandIn s, AppServerStandIn.Call call) throws Exception {
        int since = sequenceOf(call, "processing_sequence");
        JsonArray drives = new JsonArray();
        int newest = since;
        for (JsonElement element : s.readData("drives/" + call.user.get("user_id").getAsString() + ".json").getAsJsonArray()) {
            int sequence = element.getAsJsonObject().get("processing_sequence").getAsInt();
            if (sequence > since) {
                drives.add(element);
                newest = Math.max(newest, sequence);
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("is_success", true);
        answer.add("drives", drives);
        answer.addProperty("processing_sequence", newest);
        return AppServerStandIn.Reply.json(answer);
    }

    public synchronized JsonObject labelsSince(String user, int since) {
        JsonArray changed = new JsonArray();
        for (JsonObject label : labels.computeIfAbsent(user, k -> new HashMap<>()).values()) {
            if (label.get("sequence").getAsInt() > since) {
                changed.add(label);
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("is_success", true);
        answer.addProperty("label_sequence", labelSequences.getOrDefault(user, 0));
        answer.add("drive_labels", changed);
        return answer;
    }

    public AppServerStandIn.Reply getLabels(AppServerStandIn.Call call) {
        return AppServerStandIn.Reply.json(labelsSince(call.userSecret(), sequenceOf(call, "label_sequence")));
    }

    /// each label sent gets the next sequence; the answer holds every label changed since the sequence sent
    public synchronized AppServerStandIn.Reply setLabels(AppServerStandIn.Call call) {
        JsonObject request = call.json();
        String user = call.userSecret();
        if (!request.has("drive_labels")) {
            return AppServerStandIn.Reply.error(400, "no drive_labels");
        }
        for (JsonElement element : request.getAsJsonArray("drive_labels")) {
            JsonObject label = element.getAsJsonObject().deepCopy();
            int sequence = labelSequences.getOrDefault(user, 0) + 1;
            labelSequences.put(user, sequence);
            label.addProperty("sequence", sequence);
            labels.computeIfAbsent(user, k -> new HashMap<>()).put(label.get("drive_id").getAsString(), label);
        }
        return AppServerStandIn.Reply.json(labelsSince(user, request.get("label_sequence").getAsInt()));
    }

    public synchronized AppServerStandIn.Reply awsTokens() {
        JsonObject tokens = new JsonObject();
        String accessKey = "AKIA" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
        issuedAccessKeys.add(accessKey);
        tokens.addProperty("access_key", accessKey);
        tokens.addProperty("secret_key", UUID.randomUUID().toString());
        tokens.addProperty("session_token", UUID.randomUUID().toString());
        return AppServerStandIn.Reply.json(tokens);
    }

    /// the issued tokens expire: S3 calls made with them are refused from now on
    public synchronized void expireTokens() {
        issuedAccessKeys.clear();
    }

    public synchronized boolean isIssued(String accessKey) {
        return issuedAccessKeys.contains(accessKey);
    }
}
