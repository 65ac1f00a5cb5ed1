// Stand-in for the app's server: the callable functions it offers, each doing its plain work on
// the Firestore stand-in. Documents read: events/event<n>/details/passwords (owner, assistant,
// viewer), events/event<n>/details/profile (title, adsOff), events/event<n>/details/registry
// (registryStatus, registryCode, registryUrl, invitationUrl), registry/parameters (tags: country to
// tag), and the catalogue items <kind>/items/list/<id>, whose counters views and 0-favourites the
// action functions keep.
package com.google.firebase.functions;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.util.HashMap;
import java.util.Map;

class Backend {
    static Object handle(String name, Object data) throws FirebaseFunctionsException {
        switch (name) {
            case "login": return login((Map<String, Object>) data);
            case "addArticleAction": return count("articles", (Map<String, Object>) data, "articleId");
            case "addItemAction": return count(((Map<String, Object>) data).get("type").toString(), (Map<String, Object>) data, "itemId");
            case "addVendorAction": return count("vendors", (Map<String, Object>) data, "vendorId");
            case "getRegistryStatus": return registry(data.toString(), "registryStatus", "registryCode", "registryUrl", "invitationUrl");
            case "getRegistryUrl": return registry(data.toString(), "registryCode", "registryUrl");
            case "getRegistryTag": return registryTag(data.toString());
            case "saveRegistryStatus": return saveRegistryStatus((Map<String, Object>) data);
            case "turnOffAds": return turnOffAds(data.toString());
            default: throw new FirebaseFunctionsException("No function named " + name, FirebaseFunctionsException.Code.NOT_FOUND, name);
        }
    }

    private static DocumentReference details(String eventNumber, String document) {
        return FirebaseFirestore.getInstance().collection("events").document("event" + eventNumber).collection("details").document(document);
    }

    private static HashMap<String, Object> answer(String key, Object value) {
        HashMap<String, Object> answer = new HashMap<>();
        answer.put(key, value);
        return answer;
    }

    /** Finds the event whose password for the given role matches; an owner must also name the event. */
    private static Object login(Map<String, Object> data) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) return answer("error", "user");
        String role = String.valueOf(data.get("role"));
        for (DocumentSnapshot passwords : FirebaseFirestore.getInstance().collectionGroup("details").whereEqualTo(role, data.get("password")).get().getResult()) {
            String[] path = passwords.getReference().getPath().split("/");
            if (!passwords.getId().equals("passwords") || path.length != 4 || !path[0].equals("events")) continue;
            String eventNumber = path[1].substring("event".length());
            HashMap<String, Object> result = answer("eventNumber", eventNumber);
            result.put("userId", role.equals("owner") ? 3 : role.equals("assistant") ? 2 : 1);
            if (role.equals("owner")) {
                Object title = details(eventNumber, "profile").get().getResult().get("title");
                if (title == null || title.toString().trim().isEmpty()) return answer("error", "eventTitle null");
                if (!title.toString().trim().equalsIgnoreCase(String.valueOf(data.get("eventTitle")).trim())) return answer("error", "eventTitle wrong");
                result.put("eventTitle", title.toString());
            }
            FirebaseAuth.getInstance().setCustomUserClaims(user.getUid(), new HashMap<>(result));
            return result;
        }
        return answer("error", "wrong");
    }

    /** Keeps a catalogue item's counters: "view" adds a view, "favourite" and "-favourite" move its
     * favourites count up and down. */
    private static Object count(String kind, Map<String, Object> data, String idKey) {
        DocumentReference item = FirebaseFirestore.getInstance().collection(kind).document("items").collection("list").document(String.valueOf(data.get(idKey)));
        DocumentSnapshot snapshot = item.get().getResult();
        if (!snapshot.exists()) return answer("error", "no item");
        String action = String.valueOf(data.get("action"));
        String counter = action.equals("view") ? "views" : "0-favourites";
        long value = snapshot.get(counter) == null ? 0 : Long.parseLong(snapshot.get(counter).toString());
        value = Math.max(0, value + (action.startsWith("-") ? -1 : 1));
        item.update(counter, value);
        return answer(counter, value);
    }

    private static Object registry(String eventNumber, String... keys) {
        DocumentSnapshot registry = details(eventNumber, "registry").get().getResult();
        HashMap<String, Object> result = new HashMap<>();
        if (!registry.exists() || registry.get(keys[0]) == null) return result;
        for (String key : keys) result.put(key, registry.get(key) == null ? "" : registry.get(key).toString());
        return result;
    }

    private static Object registryTag(String country) {
        Object tags = FirebaseFirestore.getInstance().collection("registry").document("parameters").get().getResult().get("tags");
        if (!(tags instanceof Map) || ((Map<?, ?>) tags).get(country) == null) return new HashMap<String, Object>();
        return answer("registryTag", ((Map<?, ?>) tags).get(country).toString());
    }

    private static Object saveRegistryStatus(Map<String, Object> data) {
        details(String.valueOf(data.get("eventNumber")), "registry").set(answer("registryStatus", data.get("registryStatus")), SetOptions.merge());
        return answer("registryStatus", data.get("registryStatus"));
    }

    private static Object turnOffAds(String eventNumber) {
        DocumentReference profile = details(eventNumber, "profile");
        if (!profile.get().getResult().exists()) return answer("error", "no event");
        profile.update("adsOff", true);
        return answer("adsOff", true);
    }
}
