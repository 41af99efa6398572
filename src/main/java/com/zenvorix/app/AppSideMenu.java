package com.zenvorix.app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * The side menu that every main screen includes (layout view_app_side_menu): the screen's menu
 * button shows it, its close button hides it, and each item opens its screen.
 */
public final class AppSideMenu {

    private AppSideMenu() {
    }

    public static void setup(Activity activity, View sideMenu, View menuButton, View closeMenuButton) {
        menuButton.setOnClickListener(v -> sideMenu.setVisibility(View.VISIBLE));
        closeMenuButton.setOnClickListener(v -> sideMenu.setVisibility(View.GONE));

        link(activity, sideMenu, R.id.menuBrandButton, new Intent(activity, HomeActivity.class));
        link(activity, sideMenu, R.id.menuHomeButton, new Intent(activity, HomeActivity.class));
        link(activity, sideMenu, R.id.menuProfile, new Intent(activity, ProfileActivity.class));
        link(activity, sideMenu, R.id.menuAddFunds, new Intent(activity, AddFundsActivity.class));
        link(activity, sideMenu, R.id.menuCreditTransfer,
                new Intent(activity, CreditTransferActivity.class));
        link(activity, sideMenu, R.id.menuStatement, new Intent(activity, StatementActivity.class));
        link(activity, sideMenu, R.id.menuInvoice, new Intent(activity, MyInvoiceActivity.class));
        link(activity, sideMenu, R.id.menuMail, new Intent(activity, MyMailActivity.class));
        link(activity, sideMenu, R.id.menuEmailPreference,
                new Intent(activity, EmailPreferenceActivity.class));
        link(activity, sideMenu, R.id.menuServiceStatus,
                new Intent(activity, ServiceStatusActivity.class));

        // The three service sections share GroupsActivity; server_type 0, 1 and 2 are IMEI,
        // server and remote, as GroupsActivity and OrderHistoryActivity read them.
        link(activity, sideMenu, R.id.menuImeiServices, services(activity, 0, "IMEI Services"));
        link(activity, sideMenu, R.id.menuServerServices, services(activity, 1, "Server Services"));
        link(activity, sideMenu, R.id.menuRemoteServices, services(activity, 2, "Remote Services"));

        link(activity, sideMenu, R.id.menuImeiHistory, history(activity, 0));
        link(activity, sideMenu, R.id.menuServerHistory, history(activity, 1));
        link(activity, sideMenu, R.id.menuRemoteHistory, history(activity, 2));
    }

    private static Intent services(Activity activity, int serverType, String sectionName) {
        return new Intent(activity, GroupsActivity.class)
                .putExtra("server_type", serverType)
                .putExtra("section_name", sectionName);
    }

    private static Intent history(Activity activity, int serverType) {
        return new Intent(activity, OrderHistoryActivity.class).putExtra("server_type", serverType);
    }

    /**
     * The menu closes before its item's screen opens, so coming back shows the screen, not the
     * menu. Home is brought forward rather than stacked again.
     */
    private static void link(Activity activity, View sideMenu, int itemId, Intent intent) {
        sideMenu.findViewById(itemId).setOnClickListener(v -> {
            sideMenu.setVisibility(View.GONE);

            if (HomeActivity.class.getName().equals(intent.getComponent().getClassName())) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }

            activity.startActivity(intent);
        });
    }
}
