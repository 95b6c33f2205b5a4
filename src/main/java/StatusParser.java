/**
 * Parses status/battle/attributes protocol messages
 */
public class StatusParser
{
    protected StatusParser()
    {
    }
    
    /**
     * Parses an attributes or battle message at offset and returns the position after it; any
     * other id returns offset unchanged. Exceptions are not caught here.
     */
    protected short parseStatus(short msgId, char[] buffer, short offset, char[] strBuf)
    {
        char[] buf = buffer;
        short pos = offset;
        
        if (msgId == Constants.MSG_ATTRIBUTES)
        {
            // The count is read only to move past it; exactly two strings always follow.
            char attrCount = buf[pos]; pos++;
            
            for (short i = 0; i < 2; i++)
            {
                Codec.clearChars(strBuf);
                short len = (short) buf[pos]; pos++;
                short fullLen = len;
                // The length is capped at MAX_STRING_LENGTH - 1, then at strBuf.length, then
                // raised to 0 if negative; with a 20-char strBuf and length 30, twenty chars are
                // shown and ten skipped.
                len = (len > Constants.MAX_STRING_LENGTH) ? (short)(Constants.MAX_STRING_LENGTH - 1) : len;
                len = (len > strBuf.length) ? (short) strBuf.length : ((len < 0) ? 0 : len);

                for (short j = 0; j < len; j++, pos++)
                { strBuf[j] = buf[pos]; }
                // the rest of a cut string is skipped
                pos += fullLen - len;

                Wonder.dialog.appendMessage(new String(strBuf, 0, len));
            }
            
            // Stamina and mana follow the two strings and are shown together as one line.
            char stamina = buf[pos]; pos++;
            char mana = buf[pos]; pos++;
            Wonder.dialog.appendMessage(new String(
                    "你的当前体力：" + (int) stamina +
                    "内力：" + (int) mana));
        }
        else if (msgId == Constants.MSG_BATTLE)
        {
            // The layout is a control code, two counts, one more char, then a length-prefixed
            // block that is skipped.
            SelectionList.lastRequestMillis = -1;
            char controlCode = buf[pos]; pos++;
            char playerCount = buf[pos]; pos++;
            char enemyCount = buf[pos]; pos++;
            char unused = buf[pos]; pos++;
            // length-prefixed block that is skipped
            short skipLength = (short) buf[pos]; pos++;
            pos += skipLength;
            
            // Code 2 resets the dialog commands; codes 0 and 1 mark a battle as active; other
            // codes are consumed with no effect.
            if (controlCode == 2)
            {              
                Wonder.dialog.resetCommands();
            }
            else if (controlCode == 1 || controlCode == 0)
            {
                // Only code 0 creates a missing battle dialog; code 1 with no dialog still sets
                // the battle state.
                if (null == Wonder.dialog && controlCode == 0)
                { Wonder.dialog = new ChatScreen(Constants.SCREEN_BATTLE); }

                ChatScreen.battleActive = true;
                Wonder.state = Constants.STATE_BATTLE;
            }
        }
        return pos;
    }
}
