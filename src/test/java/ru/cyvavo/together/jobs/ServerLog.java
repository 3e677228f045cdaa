package ru.cyvavo.together.jobs;

import java.util.Map;

import ru.cyvavo.together.StandInServer;

/** What the server stand-in received from the app. */
final class ServerLog {
    private ServerLog() {
    }

    /** The fields of the last request of that method and path, or null when none came. */
    static Map<String, String> sent(String method, String path) {
        Map<String, String> last = null;
        for (Map<String, String> request : StandInServer.start().requests()) {
            if (method.equals(request.get("method")) && path.equals(request.get("path"))) {
                last = request;
            }
        }
        return last;
    }
}
