/*
 * Adapts a list of BLE device beans for a RecyclerView. Each row inflates item_ble_device, shows
 * the bean's name and address, and reports taps with the row index to an optional item click
 * listener.
 */
package app.ble.device.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.vallerex.R;
import com.vallerex.bean.BleDeviceBean;
import com.vallerex.listener.ItemClickListener;

import java.util.List;

/**
 * 蓝牙设备列表适配器（展示名称/地址，点击回调）。
 */
public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder> {
    /**
     * The list is held by reference, not copied, so items the caller adds appear once the adapter
     * is told of the change. Its size drives getItemCount.
     */
    public final List<BleDeviceBean> devices;
    public ItemClickListener itemClickListener;

    public DeviceListAdapter(List<BleDeviceBean> devices) {
        this.devices = devices;
    }

    @NonNull
    @Override
    public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ble_device, parent, false);
        return new DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position) {
        BleDeviceBean device = devices.get(position);
        holder.nameText.setText(device.getName());
        holder.addressText.setText(device.getAddress());
        // The listener field is read when the row is tapped, not when it is bound, so it may be
        // set or replaced at any time. The position passed is the holder's current adapter position.
        holder.itemLayout.setOnClickListener(view -> {
            int currentPosition = holder.getAdapterPosition();
            if (itemClickListener != null && currentPosition != RecyclerView.NO_POSITION) {
                itemClickListener.onClickItem(view, currentPosition);
            }
        });
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    public static class DeviceViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout itemLayout;
        public TextView nameText;
        public TextView addressText;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.ll_layout);
            nameText = itemView.findViewById(R.id.tv_ble_name);
            addressText = itemView.findViewById(R.id.tv_ble_address);
        }
    }

}
