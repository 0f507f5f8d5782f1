/*
 * Checks user input. isEmailValid matches a whole string against a regular expression the caller
 * supplies. validLength trims an EditText's text, tests its length against an inclusive {min, max}
 * pair and, on failure, puts a black-text error hint on that field. The one-argument validLength
 * applies pswRange.
 */
package com.bellano.library.utility;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 页面辅助工具
 *
 */
public class EditUtil {
	public final static int EDIT_SIZE = 12;
	/**
	 * Each range is {min, max}, both inclusive. The arrays are public and mutable, so changing an
	 * element changes every later check.
	 */
	public static int[] pswRange = new int[] { 3, 16 };
	public static int[] usernameLengthRange = new int[] { 3, 20 };

	/**
	 * 验证字符串是否是邮箱格式
	 * @param emailStr 待验证的字符串
	 * @param emailValidStr 邮箱格式正则
	 * @return
	 */
	public static boolean isEmailValid(String emailStr,String emailValidStr) {
		
		Pattern pattern = Pattern.compile(emailValidStr,
				Pattern.CASE_INSENSITIVE);
		Matcher m = pattern.matcher(emailStr);
		return m.matches();
	}

	/**
	 * 验证输入长度，不符合时在输入框上显示错误提示
	 * @param lengthRange 最小长度和最大长度
	 * @return
	 */
	public static boolean validLength(EditText e,int[] lengthRange) {
		boolean isValid = false;
		// Example with pswRange {3, 16}: "  ab " trims to "ab", whose length 2 fails the check, so
		// the field shows 长度在3到16之间.
		if (e.getText() != null && e.getText().toString().trim().length() >= lengthRange[0]
				&& e.getText().toString().trim().length() <= lengthRange[1])
			isValid = true;

		int ecolor = Color.BLACK;
		String estring = "长度在"+lengthRange[0]+"到"+lengthRange[1]+"之间";
		ForegroundColorSpan fgcspan = new ForegroundColorSpan(ecolor);
		SpannableStringBuilder ssbuilder = new SpannableStringBuilder(estring);
		ssbuilder.setSpan(fgcspan, 0, estring.length(), 0);

		// A passing check leaves the field's current error untouched, so an error set by an
		// earlier failing call stays visible.
		if (!isValid) {
			e.setError(null);
			e.setError(ssbuilder);
		}
		return isValid;
	}
	public static boolean validLength(EditText e) {
		return validLength(e, pswRange);
	}

}
