/*
 * Turns a Markdown-style heading line into a caption registered in transXml. The constructor
 * converts the heading text up to the first blank into an ID and registers it with a depth equal
 * to the number of leading '#' marks. An empty ID or a failed registration appends an error marker
 * to the output. translateSecond later makes that caption's element current in transXml and
 * reports "0" on success, "-1" on error.
 */
package data;

import cmn.D;

import com.florianingerl.util.regex.Matcher;
import com.florianingerl.util.regex.Pattern;

import org.w3c.dom.Element;

public class ItemCaption extends Item  {
	public static final Pattern PATTERN_CAPTION = Pattern.compile("^(#+)( )([^ 　\\t\\n\\r]+)([^\\n\\r]*)");
	private int depth;
	private String strCaption;
	private String strCaptionID;
	private Element element;

	public static final String ERROR_INVALID_CAPTION = "!見出しが正しくない!";

	ItemCaption(Matcher mCaption) {
		super(
				mCaption.start(0),
				mCaption.end(0),
				mCaption.group(0),
				null);
		D.dprint_method_start();

		// Group 3 stops at the first space, ideographic space or tab: for "## Setup steps" it is
		// "Setup", and depth below becomes 2.
		strCaption = mCaption.group(3);

		strCaptionID = convertID(strCaption);
		if (strCaptionID.equals("")) {
			D.dprint("convetID err");
			strOutput =  mCaption.group(0) + ERROR_INVALID_CAPTION;
			strError = ERROR_INVALID_CAPTION;
			D.dprint_method_end();
			return;
		}

		D.dprint("0" + mCaption.group(0));
		D.dprint("1" + mCaption.group(1));
		D.dprint("2" + mCaption.group(2));
		D.dprint("3" + mCaption.group(3));

		strOutput = mCaption.group(0);
		strError = null;

		// クラス変数の分析
		depth = mCaption.group(1).length();
		element = transXml.registCaption(strCaptionID, depth);
		if (element == null) {
			D.dprint("registCaption err");
			strOutput = mCaption.group(0) + ERROR_INVALID_CAPTION;
			strError = ERROR_INVALID_CAPTION;
		}

		D.dprint_method_end();
	}
	@Override
	public TransValue translateSecond() {
		D.dprint_method_start();

		transXml.setCurrentCaption(element);

		TransValue tv = new TransValue();

		tv.strOutput = strOutput;
		tv.strValue = (strError == null) ? "0" : "-1";
		tv.strError = strError;

		D.dprint(tv);
		D.dprint_method_end();
		return tv;
	}
}
