package com.brasavel.capsule.bean;

import android.content.Context;
import android.widget.ImageView;

import com.brasavel.capsule.R;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.ImageUtils;

import java.io.Serializable;

/**
 * An entry of a holder's family list. origin: 0 a contact added by the admin, 1 the admin,
 * 2 another member who follows the holder.
 */
public class FamilyMemberBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private long familyNumberId;
    private String name;
    private String mobile;
    private String email;
    private int origin;
    private String photoUrl;

    public long getFamilyNumberId() {
        return familyNumberId;
    }

    public String getName() {
        return name;
    }

    public String getMobile() {
        return mobile;
    }

    public String getEmail() {
        return email;
    }

    public int getOrigin() {
        return origin;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    /**
     * Shows the photo, or the default picture when there is none.
     */
    public void showHeadOnImageView(Context context, ImageView imageView) {
        if (CommonUtils.imageUrlIsNull(photoUrl)) {
            imageView.setImageResource(R.drawable.pic_member_normal);
        } else {
            ImageUtils.displayImage(context, imageView, photoUrl);
        }
    }
}
