/*
 * Wraps a StringBuffer so that appending a null String adds nothing, where a plain StringBuffer
 * would add the text "null". The other appends and toString pass straight through to the wrapped
 * buffer.
 */
package cmn;

/*
* append文字列がnullの場合、空文字として追加します。
*/
public class StringBufferNull {
    private StringBuffer stringBuffer;

    /**
     * コンストラクタ
     */
    public StringBufferNull() {
        stringBuffer = new StringBuffer();
    }

    /**
     * コンストラクタ
     */
    public StringBufferNull(String str) {
        stringBuffer = new StringBuffer(str);
    }

    /**
     * StringBufferに追加します。
     */
    public void append(String str) {
        stringBuffer.append(str != null ? str : "");
    }

    
    /**
     * StringBufferに追加します。
     */
    public void append(int i) {
        stringBuffer.append(i);
    }

    /**
     * StringBufferに追加します。
     */
    public void append(StringBufferNull sb) {
        // StringBuffer.append(Object) appends the argument's toString, which is the other
        // wrapper's accumulated text.
        stringBuffer.append(sb);
    }


    /**
     * StringBufferに改行を追加します。
     */
    public void appendN() {
        stringBuffer.append("\n");
    }

    
    /**
     * StringBufferを文字列にします。
     */
    @Override
    public String toString() {
        return stringBuffer.toString();
    }
}
