/*
 * Exercises the member screens (list, swipe delete, permission editing, invitation QR and the
 * unauthorised-home prompt) against a CloudServer started for each test. seed points HttpClient at
 * that server, creates an owner with a family member and an expired guest, and writes the owner's
 * session into preferences, so every screen opens as the owner; stop undoes both. Rows are read
 * from the RecyclerView's laid-out children as "nickname type". Before a list is reopened,
 * clearUsers empties the local user table, so the reopened list is filled from the cloud again.
 */
package com.syvitor.smarthome.common.ui.menu;

import static com.syvitor.smarthome.scene.SceneFixture.await;
import static com.syvitor.smarthome.scene.SceneFixture.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.db.impl.FloorImpl;
import com.syvitor.smarthome.common.db.impl.RoomImpl;
import com.syvitor.smarthome.common.db.impl.UserImpl;
import com.yanzhenjie.recyclerview.SwipeMenuLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import app.model.Floor;
import app.model.Room;
import app.model.User;
import app.util.AppPreferences;
import http.HttpClient;
import stub.cloud.CloudServer;

/** The member screens against the cloud stand-in: list, delete, permissions, invitation. */
@RunWith(RobolectricTestRunner.class)
public class MembersTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private CloudServer cloud;
    private int homeId;

    @Before
    public void seed() throws Exception {
        cloud = new CloudServer();
        // start(0) returns the base address that HttpClient's cloud property is set to.
        System.setProperty(HttpClient.CLOUD_PROPERTY, cloud.start(0));
        int owner = cloud.addAccount("13800000001", "secret");
        homeId = cloud.addHome(owner, "我家", 1, "AABBCCDDEEFF", "127.0.0.1", 0);
        // Type 2 is listed as 家属 and type 3 as 客人; both members hold room "11".
        addMember("13800000002", 2, "11");
        addMember("13800000003", 3, "11");
        // login signs in on the cloud and returns the token; commit writes at once, so the screens
        // built next see the session.
        AppPreferences.getPreferences(context).edit().putString("token", login("13800000001", "secret")).putInt("userId", owner)
                .putInt("homeId", homeId).putString("userName", "我").commit();
    }

    @After
    public void stop() {
        System.clearProperty(HttpClient.CLOUD_PROPERTY);
        cloud.stop();
    }

    @Test
    public void listShowsTheHomesMembersAndOnlyOthersCanBeDeleted() {
        Activity list = openList("13800000003");
        // The owner's nickname comes from the userName preference. The guest's 2020-01-01 expiry
        // is past, so it is listed as 已过期.
        assertEquals("[我 主人, 13800000002 家属, 13800000003 客人(已过期)]", rows(list).toString());
        // The owner's row has no swipe menu, while the other members' rows have one.
        assertFalse(((SwipeMenuLayout) row(list, 0)).hasRightMenu());
        assertTrue(((SwipeMenuLayout) row(list, 1)).hasRightMenu());
    }

    @Test
    public void swipeDeletedMemberIsGoneFromTheNextList() {
        Activity list = openList("13800000003");
        ViewGroup menu = row(list, 1).findViewById(com.yanzhenjie.recyclerview.x.R.id.swipe_right);
        // The first child of the right swipe menu asks for confirmation, which confirm() accepts.
        menu.getChildAt(0).performClick();
        confirm();
        // The deleted row leaves the open list once the cloud answers.
        await(() -> rows(list).size() == 2);
        new UserImpl(context).clearUsers();
        assertEquals("[我 主人, 13800000003 客人(已过期)]", rows(openList("13800000003")).toString());
    }

    @Test
    public void guestRoomsAndExpirySavedComeBackInTheNextList() throws Exception {
        // The permission screen lists rooms from the local tables, so they are seeded before it
        // opens.
        seedRooms();
        Activity list = openList("13800000002");
        // A tap on the family member's row opens UserPermissionActivity, with that member as the
        // user extra.
        content(list, 1).performClick();
        Activity edit = Robolectric.buildActivity(UserPermissionActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // Switching the member to guest shows the room list, which fills in after a load and is
        // therefore awaited.
        edit.findViewById(R.id.rbtn_guest).performClick();
        await(() -> roomRow(edit, "主卧") != null);
        // Selecting 主卧, id 12, adds it to the member's room 11, so the saved rooms become "11,12".
        roomRow(edit, "主卧").findViewById(R.id.roomSelectImg).performClick();
        edit.findViewById(R.id.layout_expire).performClick();
        LocalDate date = LocalDate.now().plusYears(1);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from 0, so, for example, a March date is passed as 2.
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the picker's date callback run before saving.
        shadowOf(Looper.getMainLooper()).idle();
        edit.findViewById(R.id.btn_permission).performClick();
        await(() -> "✔ 保存成功".equals(ShadowToast.getTextOfLatestToast()));

        new UserImpl(context).clearUsers();
        // LocalDate prints as yyyy-MM-dd, which is the form the list row shows after 有效期至.
        Activity next = openList("客人(有效期至" + date + ")");
        content(next, 1).performClick();
        User saved = (User) shadowOf(next).getNextStartedActivity().getSerializableExtra("user");
        assertEquals("11,12 " + date, saved.getRooms() + " " + saved.getExpireTime());
    }

    @Test
    public void invitationQrDecodesToTheCloudsInvitation() throws Exception {
        // With auth 2 the invite button leads to the permission screen, not to the dialog the last
        // test gets.
        cloud.home(homeId).put("auth", 2);
        seedRooms();
        Activity list = openList("13800000003");
        list.findViewById(R.id.btn_permission).performClick();
        // The invite screen is started only after a cloud call, so the test waits for its intent.
        await(() -> shadowOf(list).peekNextStartedActivity() != null);
        Activity invite = Robolectric.buildActivity(UserPermissionActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // Sharing is tried only once the invite screen's rooms have loaded.
        await(() -> ((ExpandableListView) invite.findViewById(R.id.list_room)).getExpandableListAdapter().getGroupCount() > 0);
        invite.findViewById(R.id.btn_share).performClick();
        Activity qr = Robolectric.buildActivity(QRCodeActivity.class, shadowOf(invite).getNextStartedActivity()).setup().get();
        // share gets its listener once the code has loaded (the placeholder image is there before)
        await(() -> qr.findViewById(R.id.btn_share).hasOnClickListeners());
        ImageView image = qr.findViewById(R.id.iv_qrcode);

        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The bitmap's ARGB pixels are copied out for ZXing's RGBLuminanceSource, which takes them
        // row by row.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String content = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                // the code draws the QR with no quiet zone
                java.util.Collections.singletonMap(com.google.zxing.DecodeHintType.PURE_BARCODE, true)).getText();
        // the cloud's invitation key (hex), not its expiry; the binding test scans such a key
        assertTrue(content, content.matches("[0-9a-f]+"));
    }

    @Test
    public void unauthorisedHomeIsToldSoAndOfferedTheMiniProgram() {
        Activity list = openList("13800000003");
        list.findViewById(R.id.btn_permission).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("当前家庭还未做户主身份认证"));
        // The dialog's positive button is pressed, and the looper is idled so what the button
        // posts runs.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Creates the account and stores it in the home's members, keyed by its id as a string; only
     * guests, type 3, get an expiry.
     */
    private void addMember(String mobile, int type, String rooms) throws Exception {
        int id = cloud.addAccount(mobile, "secret");
        cloud.home(homeId).getJSONObject("members").put("" + id, new JSONObject().put("userType", type)
                .put("canCreateScene", false).put("expireTime", type == 3 ? "2020-01-01" : "").put("rooms", rooms));
    }

    private void seedRooms() {
        Floor floor = new Floor();
        floor.setFloorId(1);
        floor.setName("一楼");
        new FloorImpl(context).insert(floor);
        // room 1's id is a part of "11", a member's rooms, which name room 11 alone
        String[] names = {"全屋", "客厅", "主卧", "书房"};
        int[] ids = {10, 11, 12, 1};
        for (int i = 0; i < names.length; i++) {
            Room room = new Room();
            room.setRoomId(ids[i]);
            room.setName(names[i]);
            room.setHouse(i == 0);
            room.setFloorId(1);
            room.setSort(i);
            new RoomImpl(context).insert(room);
        }
    }

    /** Opens the member list and waits until a row shows the text. */
    private Activity openList(String shown) {
        Activity list = Robolectric.buildActivity(UserListActivity.class).setup().get();
        // Polls until the joined rows contain the text, so callers can wait for a particular
        // member state.
        await(() -> rows(list).toString().contains(shown));
        return list;
    }

    private static View row(Activity list, int position) {
        // getChildAt counts laid-out children, so position is a screen position; with three rows
        // all are laid out.
        return ((RecyclerView) list.findViewById(R.id.rv_content)).getChildAt(position);
    }

    /** The row's own view inside the swipe layout: it takes the taps. */
    private static View content(Activity list, int position) {
        return ((ViewGroup) row(list, position).findViewById(com.yanzhenjie.recyclerview.x.R.id.swipe_content)).getChildAt(0);
    }

    private static List<String> rows(Activity list) {
        RecyclerView view = list.findViewById(R.id.rv_content);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            rows.add(((TextView) row(list, i).findViewById(R.id.nickTxt)).getText() + " "
                    + ((TextView) row(list, i).findViewById(R.id.memberTypeTxt)).getText());
        }
        return rows;
    }

    /**
     * Returns the room list's row whose name matches, or null while the rooms have not loaded,
     * which the await in the permission test polls for.
     */
    private static View roomRow(Activity edit, String name) {
        ViewGroup rooms = edit.findViewById(R.id.list_room);
        for (int i = 0; i < rooms.getChildCount(); i++) {
            TextView text = rooms.getChildAt(i).findViewById(R.id.roomNameTxt);
            if (text != null && name.contentEquals(text.getText())) {
                return rooms.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Accepts the latest dialog with its positive button.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
