/*
 * Chooses a display name for an author: the name, else the phrase part, else the email.
 */
package jp.lanmezo.android.freeml.util;

import jp.lanmezo.android.freeml.vo.Author;

public class NicknameUtil {

	public static String getNickname(Author author) {
		if (!author.getName().equals("")) {
			return author.getName();
		} else if (!author.getPhrase_part().equals("")) {
			return author.getPhrase_part();
		} else {
			return author.getEmail();
		}
	}

}
