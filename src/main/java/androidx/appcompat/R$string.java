/*
 * Maps string resource names to fixed integer identifiers, so code can refer to text such as
 * search hints, menu shortcut labels and accessibility descriptions by constant instead of by
 * literal. The class holds no state and no logic.
 */
package androidx.appcompat;

public final class R$string
{
    /**
     * As static final int constants, these values are inlined by the compiler into every class
     * that reads them, so changing one here does not reach already-compiled callers until they are
     * rebuilt; the values share the upper half 0x7f0f and rise by one in declaration order.
     */
    public static final int abc_action_bar_home_description = 0x7f0f0000;
    public static final int abc_action_bar_up_description = 0x7f0f0001;
    public static final int abc_action_menu_overflow_description = 0x7f0f0002;
    public static final int abc_action_mode_done = 0x7f0f0003;
    public static final int abc_activity_chooser_view_see_all = 0x7f0f0004;
    public static final int abc_activitychooserview_choose_application = 0x7f0f0005;
    public static final int abc_capital_off = 0x7f0f0006;
    public static final int abc_capital_on = 0x7f0f0007;
    public static final int abc_menu_alt_shortcut_label = 0x7f0f0008;
    public static final int abc_menu_ctrl_shortcut_label = 0x7f0f0009;
    public static final int abc_menu_delete_shortcut_label = 0x7f0f000a;
    public static final int abc_menu_enter_shortcut_label = 0x7f0f000b;
    public static final int abc_menu_function_shortcut_label = 0x7f0f000c;
    public static final int abc_menu_meta_shortcut_label = 0x7f0f000d;
    public static final int abc_menu_shift_shortcut_label = 0x7f0f000e;
    public static final int abc_menu_space_shortcut_label = 0x7f0f000f;
    public static final int abc_menu_sym_shortcut_label = 0x7f0f0010;
    public static final int abc_prepend_shortcut_label = 0x7f0f0011;
    public static final int abc_search_hint = 0x7f0f0012;
    public static final int abc_searchview_description_clear = 0x7f0f0013;
    public static final int abc_searchview_description_query = 0x7f0f0014;
    public static final int abc_searchview_description_search = 0x7f0f0015;
    public static final int abc_searchview_description_submit = 0x7f0f0016;
    public static final int abc_searchview_description_voice = 0x7f0f0017;
    public static final int abc_shareactionprovider_share_with = 0x7f0f0018;
    public static final int abc_shareactionprovider_share_with_application = 0x7f0f0019;
    public static final int abc_toolbar_collapse_description = 0x7f0f001a;
    /**
     * This value breaks the consecutive run above, so it cannot be inferred from its neighbours.
     */
    public static final int search_menu_title = 0x7f0f00bd;
    
    /**
     * With the class also final, this private constructor means no instance or subclass can be
     * made; only the static fields are meant to be used.
     */
    private R$string() {
    }
}
