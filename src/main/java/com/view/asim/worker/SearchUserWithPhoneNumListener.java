/*
 * Callback for a phone-number user search, giving the user found, whether it exists, and whether
 * it is already a friend.
 */
package com.view.asim.worker;

import com.view.asim.model.User;

public interface SearchUserWithPhoneNumListener {
    void success(User user,boolean exist,boolean isFriend);
}
