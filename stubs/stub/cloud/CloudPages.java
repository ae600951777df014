// Stand-in for the cloud's web pages (part of the cloud API stand-in, see CloudServer): plain
// pages built from the server's state for the agreement, privacy, contact, forgotten password,
// room and scene sorting, energy and notice screens.
package stub.cloud;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class CloudPages {

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body><h3>" + esc(title) + "</h3>" + body + "</body></html>";
    }

    /** GET: the form; POST: sets the new password when the code sent to the number matches. */
    static String resetPassword(CloudServer server, CloudServer.Request r) throws Exception {
        String form = "<form method=\"post\"><p>手机号 <input name=\"mobile\" id=\"mobile\"> "
                + "<button type=\"button\" onclick=\"var x=new XMLHttpRequest();x.open('POST','/Login/send_code.aspx');"
                + "x.setRequestHeader('Content-Type','application/x-www-form-urlencoded');"
                + "x.send('optype=1&amp;mobile='+document.getElementById('mobile').value)\">获取验证码</button></p>"
                + "<p>验证码 <input name=\"code\"></p><p>新密码 <input name=\"password\" type=\"password\"></p>"
                + "<p><input type=\"submit\" value=\"重置密码\"></p></form>";
        if (r.param("mobile").isEmpty()) {
            return page("找回密码", form);
        }
        JSONObject user = server.byPhone(r.param("mobile"));
        String password = r.param("password");
        if (user == null || !r.param("code").equals(server.codes.get(r.param("mobile")))) {
            return page("找回密码", "<p>手机号或验证码错误</p>" + form);
        } else if (password.length() < 6 || password.length() > 16) {
            return page("找回密码", "<p>请输入6-16位密码</p>" + form);
        }
        server.codes.remove(r.param("mobile"));
        user.put("password", CloudServer.md5(password));
        return page("找回密码", "<p>密码已重置, 请返回登录</p>");
    }

    /** opType 0: the rooms of homeId; opType 1: the scenes of roomId. changes() saves and leaves by an ecloud: link. */
    static String sortPage(CloudServer server, CloudServer.Request r) throws Exception {
        JSONObject home = homeOf(server, r);
        boolean scenes = r.intParam("opType") == 1;
        StringBuilder items = new StringBuilder("<ul>");
        for (JSONObject item : home == null ? new ArrayList<JSONObject>() : items(home, r)) {
            items.append("<li data-id=\"").append(item.getInt(scenes ? "scenceId" : "roomId")).append("\">")
                    .append(esc(item.getString(scenes ? "name" : "roomNickName")))
                    .append(" <button onclick=\"up(this)\">上移</button></li>");
        }
        String script = "<script>function up(b){var li=b.parentNode,p=li.previousElementSibling;if(p)li.parentNode.insertBefore(li,p);}"
                + "function changes(){var ids=[],lis=document.getElementsByTagName('li');"
                + "for(var i=0;i<lis.length;i++)ids.push(lis[i].getAttribute('data-id'));"
                + "var x=new XMLHttpRequest();x.open('POST','SaveSorting.aspx',false);"
                + "x.setRequestHeader('Content-Type','application/x-www-form-urlencoded');"
                + "x.send('opType=" + r.intParam("opType") + "&homeId=" + r.intParam("homeId") + "&roomId=" + r.intParam("roomId")
                + "&ids='+ids.join(','));location.href='ecloud:finish';}</script>";
        return page(scenes ? "场景排序" : "房间排序", items.append("</ul>").append(script).toString());
    }

    /** Puts the sorted rooms or scenes back into their places in the list in the order of ids. */
    static Object saveSort(CloudServer server, CloudServer.Request r) throws Exception {
        JSONObject home = homeOf(server, r);
        if (home == null) {
            return CloudServer.fail(1005, "家庭不存在");
        }
        boolean scenes = r.intParam("opType") == 1;
        String listName = scenes ? "scenceList" : "roomList";
        List<JSONObject> chosen = items(home, r);
        List<String> ids = java.util.Arrays.asList(r.param("ids").split(","));
        List<JSONObject> sorted = new ArrayList<>(chosen);
        // An entry whose id is missing from ids ranks Integer.MAX_VALUE, and List.sort is stable,
        // so such entries follow the listed ones in their old order. For example, ids "7,3" over
        // rooms 3, 5 and 7 gives 7, 3, 5.
        sorted.sort((a, b) -> Integer.compare(rank(ids, a, scenes), rank(ids, b, scenes)));
        JSONArray list = home.getJSONArray(listName);
        // Sorted entries go back only into the slots the chosen entries held, so scenes of other
        // rooms keep their positions.
        for (int i = 0, k = 0; i < list.length(); i++) {
            if (chosen.contains(list.getJSONObject(i))) {
                list.put(i, sorted.get(k++));
            }
        }
        server.bump(home, listName);
        return CloudServer.ok(null);
    }

    static String energy(JSONObject home) throws Exception {
        StringBuilder sb = new StringBuilder("<table><tr><th>设备</th><th>房间</th></tr>");
        for (JSONObject device : home == null ? new ArrayList<JSONObject>() : CloudServer.each(home.getJSONArray("equipmentList"))) {
            JSONObject room = CloudServer.find(home, "roomList", "roomId", device.optInt("roomId"));
            sb.append("<tr><td>").append(esc(device.optString("name"))).append("</td><td>")
                    .append(esc(room == null ? "" : room.optString("roomNickName"))).append("</td></tr>");
        }
        return page("能耗统计", sb.append("</table>").toString());
    }

    /** The home's messages, or those in msgids; the system list marks what it shows as read. */
    static String notices(JSONObject home, String msgids, boolean markRead) throws Exception {
        StringBuilder sb = new StringBuilder("<ul>");
        List<String> ids = java.util.Arrays.asList(msgids.split(","));
        for (JSONObject m : home == null ? new ArrayList<JSONObject>() : CloudServer.each(home.getJSONArray("messages"))) {
            if (msgids.isEmpty() || ids.contains("" + m.getInt("msgid"))) {
                sb.append("<li><b>").append(esc(m.getString("title"))).append("</b> ").append(esc(m.optString("content"))).append("</li>");
                if (markRead) {
                    m.put("read", true);
                }
            }
        }
        return page(markRead ? "系统通知" : "设备日志", sb.append("</ul>").toString());
    }

    private static JSONObject homeOf(CloudServer server, CloudServer.Request r) throws Exception {
        if (r.intParam("opType") != 1) {
            return server.home(r.intParam("homeId"));
        }
        for (JSONObject home : server.homes.values()) {
            if (CloudServer.find(home, "roomList", "roomId", r.intParam("roomId")) != null) {
                return home;
            }
        }
        return null;
    }

    private static List<JSONObject> items(JSONObject home, CloudServer.Request r) throws Exception {
        boolean scenes = r.intParam("opType") == 1;
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject item : CloudServer.each(home.getJSONArray(scenes ? "scenceList" : "roomList"))) {
            if (!scenes || item.optInt("roomId") == r.intParam("roomId")) {
                items.add(item);
            }
        }
        return items;
    }

    private static int rank(List<String> ids, JSONObject item, boolean scenes) {
        int i = ids.indexOf("" + item.optInt(scenes ? "scenceId" : "roomId"));
        return i < 0 ? Integer.MAX_VALUE : i;
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
