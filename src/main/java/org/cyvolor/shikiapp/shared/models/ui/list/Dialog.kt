/*
 * A row of the mail dialogs list: partner, last message, date and read flag.
 */
package org.cyvolor.shikiapp.shared.models.ui.list

import org.cyvolor.shikiapp.shared.models.ui.UserBrief

data class Dialog(val id: Long, val user: UserBrief, val lastMessage: String, val date: String, val isRead: Boolean)
