/*
 * Fills the menu's cover cell with either the logged-in member's profile or a login prompt. The
 * member is read from MemberBackend when the object is created and can be replaced through
 * setMember. bindViewHolder branches on whether the member is null. Each view is null-checked, so
 * a layout that lacks some of them still binds.
 */
package mobile9.adapter.model;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mobile9.market.ggs.R;

import java.text.NumberFormat;
import java.util.Locale;

import mobile9.backend.MemberBackend;
import mobile9.backend.model.Member;
import mobile9.backend.model.UpdateResponse;
import mobile9.common.ScreenSize;
import mobile9.core.App;

public class MenuCover {
    public static final int LAYOUT_ID = R.layout.cell_menu_cover;

    public UpdateResponse mNotice;
    /**
     * Captured once at construction. A later login or logout shows up only after setMember and
     * another bindViewHolder call.
     */
    public Member mMember = MemberBackend.getMember();

    public MenuCover(Context context, UpdateResponse notice) {
        mNotice = notice;
    }

    /**
     * In the member branch, the cover image and overlay appear only for a non-empty cover URL, and
     * the avatar loads only for a non-empty avatar URL. In the logged-out branch, the cover is
     * reset to transparent and the avatar to the default image, and the credit views are hidden.
     * This keeps a recycled cell from showing a former member's images.
     */
    public void bindViewHolder(ViewHolder holder) {
        if (mMember != null) {
            if (mMember.cover_img != null && !mMember.cover_img.isEmpty()) {
                if (holder.cover != null) {
                    App.getPicasso().load(mMember.cover_img).into(holder.cover, null);
                }
                if (holder.overlay != null) {
                    holder.overlay.setVisibility(View.VISIBLE);
                }
            }
            if (holder.avatar != null && mMember.avatar != null && !mMember.avatar.isEmpty()) {
                App.getPicasso().load(mMember.avatar).into(holder.avatar, null);
            }
            if (holder.avatarWrap != null) {
                holder.avatarWrap.setVisibility(View.VISIBLE);
            }
            if (holder.name != null) {
                holder.name.setText(mMember.name);
            }
            if (holder.group != null) {
                // The group label reads premium member or member, depending on is_premium.
                holder.group.setText(ScreenSize.getString((mMember.is_premium ? R.string.premium_member : R.string.member)));
                holder.group.setVisibility(View.VISIBLE);
            }
            if (holder.icoCredits != null) {
                holder.icoCredits.setVisibility(View.VISIBLE);
            }
            if (holder.credits != null) {
                // Credits use US digit grouping whatever the device locale; for example, 12345
                // becomes "12,345".
                holder.credits.setText(NumberFormat.getNumberInstance(Locale.US).format(mMember.credits));
                holder.credits.setVisibility(View.VISIBLE);
            }
        } else {
            if (holder.dropdown != null) {
                // The dropdown shows only when a notice exists and its is_police flag is false;
                // with no notice it is hidden.
                holder.dropdown.setVisibility((mNotice != null && !mNotice.is_police ? View.VISIBLE : View.GONE));
            }
            if (holder.cover != null) {
                holder.cover.setImageResource(android.R.color.transparent);
            }
            if (holder.overlay != null) {
                holder.overlay.setVisibility(View.INVISIBLE);
            }
            if (holder.avatar != null) {
                holder.avatar.setImageResource(R.drawable.img_avatar);
            }
            if (holder.avatarWrap != null) {
                holder.avatarWrap.setVisibility(View.INVISIBLE);
            }
            if (holder.icoCredits != null) {
                holder.icoCredits.setVisibility(View.GONE);
            }
            if (holder.credits != null) {
                holder.credits.setVisibility(View.GONE);
            }
            if (holder.name != null) {
                holder.name.setText(R.string.login);
            }
            if (holder.group != null) {
                holder.group.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only replaces the field; call bindViewHolder again for the views to change.
     */
    public void setMember(Member member) {
        mMember = member;
    }

    public static class ViewHolder {
        public ImageView cover;
        public View overlay;
        public RelativeLayout avatarWrap;
        public ImageView avatar;
        public TextView name;
        public TextView group;
        public View dropdown;
        public ImageView chevron;
        public ImageView promo;
        public ImageView icoCredits;
        public TextView credits;

        public ViewHolder(View view) {
            cover = view.findViewById(R.id.cover);
            overlay = view.findViewById(R.id.overlay);
            avatarWrap = view.findViewById(R.id.avatar_wrap);
            avatar = view.findViewById(R.id.avatar);
            name = view.findViewById(R.id.name);
            group = view.findViewById(R.id.group);
            dropdown = view.findViewById(R.id.dropdown);
            chevron = view.findViewById(R.id.chevron);
            promo = view.findViewById(R.id.promo);
            icoCredits = view.findViewById(R.id.ico_credits);
            credits = view.findViewById(R.id.credits);
        }
    }
}
