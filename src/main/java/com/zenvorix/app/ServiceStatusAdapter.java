/*
 * Backs the service status list with two row kinds, group headers and service rows, kept in one
 * flat list where each header is followed by its services. setRows stores the full list and shows
 * all of it; filter rebuilds the visible list from the full one for a query and returns how many
 * service rows remain. getItemViewType hands the row kind to onCreateViewHolder, which picks the
 * layout, and onBindViewHolder fills it from visibleRows. Every change to visibleRows is followed
 * by notifyDataSetChanged.
 */
package com.zenvorix.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ServiceStatusAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_GROUP = 1;
    private static final int TYPE_SERVICE = 2;

    /**
     * A tagged row: group rows use only groupName, and service rows use only the name, price and
     * status fields.
     */
    public static class Row {
        int type;
        String groupName;
        String serviceName;
        String price;
        String status;

        public static Row group(String name) {
            Row r = new Row();
            r.type = TYPE_GROUP;
            r.groupName = name;
            return r;
        }

        public static Row service(String name, String price, String status) {
            Row r = new Row();
            r.type = TYPE_SERVICE;
            r.serviceName = name;
            r.price = price;
            r.status = status;
            return r;
        }
    }

    /**
     * allRows is the full list as last set; visibleRows is what the RecyclerView shows, and it is
     * rebuilt from allRows on each setRows or filter.
     */
    private final List<Row> allRows = new ArrayList<>();
    private final List<Row> visibleRows = new ArrayList<>();

    public void setRows(List<Row> rows) {
        allRows.clear();
        // A null list leaves the adapter empty instead of failing.
        if (rows != null) allRows.addAll(rows);

        visibleRows.clear();
        visibleRows.addAll(allRows);
        notifyDataSetChanged();
    }

    public int filter(String query) {
        visibleRows.clear();

        // Lowercasing uses the root locale, so matching does not depend on the device language; a
        // null query acts like an empty one.
        String q = query == null ? "" : query.trim().toLowerCase(java.util.Locale.ROOT);

        if (q.isEmpty()) {
            visibleRows.addAll(allRows);
            notifyDataSetChanged();
            return countServices(visibleRows);
        }

        // Matching services are held per group and written out with a fresh header only when the
        // group ends, either at the next header or after the loop, so groups with no match
        // disappear entirely.
        String currentGroup = null;
        List<Row> matchedInGroup = new ArrayList<>();

        for (Row row : allRows) {
            if (row.type == TYPE_GROUP) {
                // Services that come before the first header have no group yet and are dropped
                // here when the query is not empty.
                if (currentGroup != null && !matchedInGroup.isEmpty()) {
                    visibleRows.add(Row.group(currentGroup));
                    visibleRows.addAll(matchedInGroup);
                }

                currentGroup = row.groupName;
                matchedInGroup.clear();
            } else {
                String serviceName = row.serviceName == null ? "" : row.serviceName.toLowerCase(java.util.Locale.ROOT);
                String groupName = currentGroup == null ? "" : currentGroup.toLowerCase(java.util.Locale.ROOT);

                // A service matches on its own name or its group's name, so a query that matches a
                // group name keeps every service in that group; for example, "sam" against group
                // "Samsung" keeps all rows under it.
                if (serviceName.contains(q) || groupName.contains(q)) {
                    matchedInGroup.add(row);
                }
            }
        }

        // Writes out the last group, which no following header closes.
        if (currentGroup != null && !matchedInGroup.isEmpty()) {
            visibleRows.add(Row.group(currentGroup));
            visibleRows.addAll(matchedInGroup);
        }

        notifyDataSetChanged();
        return countServices(visibleRows);
    }

    /**
     * Headers are excluded, so the count equals the number of services the activity reports.
     */
    private int countServices(List<Row> rows) {
        int count = 0;
        for (Row row : rows) {
            if (row.type == TYPE_SERVICE) count++;
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return visibleRows.get(position).type;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Any type other than TYPE_GROUP gets the service layout.
        if (viewType == TYPE_GROUP) {
            View view = inflater.inflate(R.layout.item_service_group, parent, false);
            return new GroupHolder(view);
        }

        View view = inflater.inflate(R.layout.item_service_status, parent, false);
        return new ServiceHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Row row = visibleRows.get(position);

        if (holder instanceof GroupHolder) {
            // Group names are shown exactly as received from the API.
            ((GroupHolder) holder).groupName.setText(row.groupName);
            return;
        }

        ServiceHolder serviceHolder = (ServiceHolder) holder;

        // Service names are shown exactly as received from the API.
        serviceHolder.serviceName.setText(row.serviceName);

        // A null or blank price shows the unavailable text; otherwise the raw string is shown with
        // a dollar sign in front.
        if (row.price == null || row.price.trim().isEmpty()) {
            serviceHolder.servicePrice.setText(serviceHolder.itemView.getContext().getString(R.string.service_status_price_unavailable));
        } else {
            serviceHolder.servicePrice.setText("$" + row.price);
        }

        String status = row.status == null ? "" : row.status;

        // Status is compared ignoring case; anything other than active or inactive, including
        // null, shows the unknown label in the secondary colour.
        if (status.equalsIgnoreCase("active")) {
            serviceHolder.serviceState.setText(serviceHolder.itemView.getContext().getString(R.string.service_status_active));
            serviceHolder.serviceState.setTextColor(serviceHolder.itemView.getContext().getColor(R.color.success));
        } else if (status.equalsIgnoreCase("inactive")) {
            serviceHolder.serviceState.setText(serviceHolder.itemView.getContext().getString(R.string.service_status_inactive));
            serviceHolder.serviceState.setTextColor(serviceHolder.itemView.getContext().getColor(R.color.danger));
        } else {
            serviceHolder.serviceState.setText(serviceHolder.itemView.getContext().getString(R.string.service_status_unknown));
            serviceHolder.serviceState.setTextColor(serviceHolder.itemView.getContext().getColor(R.color.text_secondary));
        }
    }

    @Override
    public int getItemCount() {
        return visibleRows.size();
    }

    static class GroupHolder extends RecyclerView.ViewHolder {
        TextView groupName;

        public GroupHolder(@NonNull View itemView) {
            super(itemView);
            groupName = itemView.findViewById(R.id.groupName);
        }
    }

    static class ServiceHolder extends RecyclerView.ViewHolder {
        TextView serviceName;
        TextView servicePrice;
        TextView serviceState;

        public ServiceHolder(@NonNull View itemView) {
            super(itemView);
            serviceName = itemView.findViewById(R.id.serviceName);
            servicePrice = itemView.findViewById(R.id.servicePrice);
            serviceState = itemView.findViewById(R.id.serviceState);
        }
    }
}
