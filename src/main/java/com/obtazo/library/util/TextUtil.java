/*
 * Breaks text into lines of chCount characters joined by newlines, with no trailing newline.
 */
package com.obtazo.library.util;

/**
 * 文本类工具
 */
public final class TextUtil {

	
	public static String textTovertical(String textContent, int chCount) {
		StringBuffer sb = new StringBuffer();
		char[] charTexts = textContent.toCharArray();
		// Rounds up: seven characters with chCount 3 give three lines of 3, 3 and 1 characters.
		int size = charTexts.length /chCount;
		if(charTexts.length % chCount > 0)
			size ++;
		for(int i = 0 ; i <size; i ++){
			for(int j = 0; j < chCount; j ++){
				if(i * chCount + j < charTexts.length)
					sb.append(charTexts[i * chCount + j]);
			}
			if(i != size -1)
				sb.append("\n");
		}
		return sb.toString();
	}
	
}
