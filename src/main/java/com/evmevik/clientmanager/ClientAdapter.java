/*
 * Shows clients in a RecyclerView, each row with an avatar, a name and a formatted phone number,
 * and passes taps and long taps to a listener. The adapter keeps its own copy of the list;
 * updateList replaces its contents and clear empties it, and both then redraw every row. Each
 * ViewHolder binds a client by decoding the avatar bytes, with a default icon as fallback, and
 * rewriting phone numbers that begin with +7, 8 or 7 into a single display format.
 */
package com.evmevik.clientmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class ClientAdapter extends RecyclerView.Adapter<ClientAdapter.ClientViewHolder> {

    private List<Client> clientList;
    private OnClientClickListener listener;
    private Context context;

    public interface OnClientClickListener {
        void onClientClick(Client client);
        void onClientLongClick(Client client);
    }

    public ClientAdapter(List<Client> clientList, OnClientClickListener listener, Context context) {
        // Because the list is copied, later changes to the caller's list do not appear until
        // updateList is called, and clear here never empties the caller's list.
        this.clientList = new ArrayList<>(clientList);
        this.listener = listener;
        this.context = context;
    }

    @NonNull
    @Override
    public ClientViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_client, parent, false);
        return new ClientViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ClientViewHolder holder, int position) {
        Client client = clientList.get(position);
        holder.bind(client, listener);
    }

    @Override
    public int getItemCount() {
        return clientList.size();
    }

    /**
     * newList must not be null, because addAll would throw; the old rows are dropped and
     * notifyDataSetChanged redraws them all with no per-item diffing.
     */
    public void updateList(List<Client> newList) {
        clientList.clear();
        clientList.addAll(newList);
        notifyDataSetChanged();
    }

    public void clear() {
        clientList.clear();
        notifyDataSetChanged();
    }

    static class ClientViewHolder extends RecyclerView.ViewHolder {
        private ImageView avatarImageView;
        private TextView nameTextView;
        private TextView phoneTextView;

        public ClientViewHolder(@NonNull View itemView) {
            super(itemView);
            avatarImageView = itemView.findViewById(R.id.avatarImageView);
            nameTextView = itemView.findViewById(R.id.nameTextView);
            phoneTextView = itemView.findViewById(R.id.phoneTextView);
        }

        public void bind(Client client, OnClientClickListener listener) {
            // The avatar is decoded on every bind; null or empty bytes, and bytes that
            // BitmapFactory cannot decode (it returns null), all fall back to ic_person. Because
            // every branch sets an image, a recycled row never keeps an earlier client's avatar.
            if (client.getAvatarBytes() != null && client.getAvatarBytes().length > 0) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(client.getAvatarBytes(), 0, client.getAvatarBytes().length);
                if (bitmap != null) {
                    avatarImageView.setImageBitmap(bitmap);
                } else {
                    avatarImageView.setImageResource(R.drawable.ic_person);
                }
            } else {
                avatarImageView.setImageResource(R.drawable.ic_person);
            }

            nameTextView.setText(client.getName());

            // Отображение телефона в читаемом формате
            String formattedPhone = formatPhoneForDisplay(client.getPhone());
            phoneTextView.setText(formattedPhone);

            // Обработчик нажатия
            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onClientClick(client);
                }
            });

            // Обработчик долгого нажатия
            itemView.setOnLongClickListener(v -> {
                if (listener != null) {
                    listener.onClientLongClick(client);
                }
                // Returning true consumes the long press, so the ordinary click listener does not
                // fire for it as well.
                return true;
            });
        }

        /**
         * After cleaning, three shapes become +7 (XXX) XXX-XX-XX: "+7" followed by 10 more
         * characters (12 in total), or 11 characters starting with 8 or with 7. Example:
         * "81234567890" starts with 8 and has length 11, so substrings 1–4, 4–7, 7–9 and 9–11 give
         * "+7 (123) 456-78-90". Any other shape returns the original input, not the cleaned one,
         * and null or empty input gives "".
         */
        private String formatPhoneForDisplay(String phone) {
            if (phone == null || phone.isEmpty()) return "";

            // Очищаем номер
            String cleanPhone = PhoneNumberTextWatcher.cleanPhoneNumber(phone);

            // Форматируем для отображения
            if (cleanPhone.startsWith("+7") && cleanPhone.length() == 12) {
                return "+7 (" + cleanPhone.substring(2, 5) + ") " +
                        cleanPhone.substring(5, 8) + "-" +
                        cleanPhone.substring(8, 10) + "-" +
                        cleanPhone.substring(10, 12);
            } else if (cleanPhone.startsWith("8") && cleanPhone.length() == 11) {
                return "+7 (" + cleanPhone.substring(1, 4) + ") " +
                        cleanPhone.substring(4, 7) + "-" +
                        cleanPhone.substring(7, 9) + "-" +
                        cleanPhone.substring(9, 11);
            } else if (cleanPhone.startsWith("7") && cleanPhone.length() == 11) {
                return "+7 (" + cleanPhone.substring(1, 4) + ") " +
                        cleanPhone.substring(4, 7) + "-" +
                        cleanPhone.substring(7, 9) + "-" +
                        cleanPhone.substring(9, 11);
            }

            return phone; // Возвращаем как есть, если не можем отформатировать
        }
    }
}
