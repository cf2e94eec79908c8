/*
 * Lists clients so the user can pick one: each row shows an avatar, a name and a formatted phone
 * number on alternating background colours, and a tap passes the chosen client to the listener. As
 * in ClientAdapter, the adapter holds a private copy of the list that updateList replaces before
 * redrawing every row, and it formats phone numbers the same way.
 */
package com.evmevik.clientmanager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class ClientSelectionAdapter extends RecyclerView.Adapter<ClientSelectionAdapter.ClientViewHolder> {

    private List<Client> clientList;
    private OnClientClickListener listener;

    public interface OnClientClickListener {
        void onClientClick(Client client);
    }

    public ClientSelectionAdapter(List<Client> clientList, OnClientClickListener listener) {
        // The list is copied, so the caller's list and this adapter's list change independently
        // until updateList is called.
        this.clientList = new ArrayList<>(clientList);
        this.listener = listener;
    }

    @NonNull
    @Override
    public ClientViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_client_selection, parent, false);
        return new ClientViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ClientViewHolder holder, int position) {
        Client client = clientList.get(position);
        // The position goes to bind only to choose the row colour; it is the adapter position at
        // the moment of binding.
        holder.bind(client, listener, position);
    }

    @Override
    public int getItemCount() {
        return clientList.size();
    }

    public void updateList(List<Client> newList) {
        clientList.clear();
        clientList.addAll(newList);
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

        public void bind(Client client, OnClientClickListener listener, int position) {
            // Чередуем цвет фона строк
            if (position % 2 == 0) {
                itemView.setBackgroundColor(Color.parseColor("#FFFFFF"));
            } else {
                itemView.setBackgroundColor(Color.parseColor("#F8F9FA"));
            }

            // Аватар клиента
            if (client.getAvatarBytes() != null && client.getAvatarBytes().length > 0) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(client.getAvatarBytes(), 0, client.getAvatarBytes().length);
                avatarImageView.setImageBitmap(bitmap);
            } else {
                // A null or empty avatar array shows the default ic_person icon, which also
                // replaces any image left in a recycled row.
                avatarImageView.setImageResource(R.drawable.ic_person);
            }

            // Имя клиента
            nameTextView.setText(client.getName());

            // Телефон клиента - отформатированный
            String formattedPhone = formatPhoneForDisplay(client.getPhone());
            phoneTextView.setText(formattedPhone);

            // Обработчик нажатия
            itemView.setOnClickListener(v -> {
                // With a null listener a tap does nothing; this adapter sets no long-click
                // handler.
                if (listener != null) {
                    listener.onClientClick(client);
                }
            });
        }

        /**
         * Uses the same rules as ClientAdapter: after cleaning, "+71234567890" (12 characters)
         * gives "+7 (123) 456-78-90", and 11-character numbers starting with 8 or 7 map the same
         * way. A number of any other length, such as 10 digits, is returned unchanged, and null or
         * empty input gives "".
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
