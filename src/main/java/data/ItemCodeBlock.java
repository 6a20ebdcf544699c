/*
 * Carries a span of input and its fixed output text, adding nothing to Item.
 */
package data;

public class ItemCodeBlock extends Item  {
	public ItemCodeBlock(int start, int end, String strInput, String strOutput) {
		super(start, end, strInput, strOutput);
	}
}
