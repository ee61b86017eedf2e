package unnamed;

/**
 * Brings the server list up to date: asks the server ("getua"), stores each "<ua>key\u001evalue"
 * it sends (borough, cityID, server, line, 105), and on "<ua>finish…" takes the city and its name, saves the
 * settings and queues "<r>finish_getua" for LoginScreen's line menu.
 */
public final class DataUpdater {
    private DataUpdater() {
    }

    /** request: "<getua>…" or null to fetch the list, "<ua>…" for what the server sent. */
    public static void start(String request) {
        // A null request also starts the fetch. When no connection can be had, connect() has
        // already queued its message and nothing is sent.
        if (request == null || request.startsWith("<getua>")) {
            if (Game.connect()) {
                Game.sendCommand("getua");
            }
            return;
        }
        if (!request.startsWith("<ua>finish")) {
            int separator = request.indexOf('\u001e');
            // The key lies between the 4-character "<ua>" prefix and the record separator. For
            // "<ua>line" ESC-RS "2", "line" maps to "2". separator > 4 skips a missing separator
            // (-1) and an empty key.
            if (separator > 4) {
                Game.settings.put(request.substring(4, separator), request.substring(separator + 1));
            }
            return;
        }
        if (Game.settings.get("borough", Game.tick) == null) {
            // no list to show: say so rather than hand LoginScreen a missing one
            Game.messages.addElement("<pmg>\u670d\u52a1\u5668\u5217\u8868\u8fd8\u6ca1\u6709\u53d6\u5f97");
            return;
        }
        Game.cityCode = (String) Game.settings.get("cityID", Game.tick);
        LoginScreen.serverName = (String) Game.settings.get("server", Game.tick);
        // The settings are saved before the line menu is told, so the fetched list outlives a
        // restart.
        Game.saveSettings();
        Game.messages.addElement("<r>finish_getua");
    }
}
