/**
 * Parses list and text protocol messages
 */
public class MessageParser
{
    protected MessageParser()
    {
    }
    
    /**
     * Reads a count char, then for each item a code char, a length char and that many text chars,
     * starting at offset. The target collection for msgId is cleared first, then filled. The
     * method returns the position after the last char consumed, so the caller can keep parsing.
     * Any exception stops parsing and returns the position reached so far.
     */
    protected short parseMessage(short msgId, char[] buffer, short offset, char[] strBuf)
    {
        char[] buf = buffer;
        short pos = offset;
        // This read sits outside the try, so a bad offset throws to the caller.
        short itemCount = (short) buf[pos]; pos++;
        
        try
        {
            if (msgId == Constants.MSG_FRIENDS)
            { 
                WorldScreen.friendTable.clear(); 
            }
            else if (msgId == Constants.MSG_ACTOR_NAME || 
                msgId == Constants.MSG_SHOW_DIALOG || 
                msgId == Constants.MSG_SETTINGS)
            {
                /* nothing to do */
            }
            else if (msgId == Constants.MSG_LIST_ONE)
            { SelectionList.resetListOne(); }
            else if (msgId == Constants.MSG_SKILLS)
            {
                WorldScreen.skillNames.removeAllElements();
                WorldScreen.skillKeys.removeAllElements();
            }
            else if (msgId == Constants.MSG_EQUIPMENT)
            {
                WorldScreen.equipmentKeys.removeAllElements();
                WorldScreen.equipmentNames.removeAllElements();
            }
            else
            { Wonder.progressView.showMenu(msgId); }
            
            for (short i = 0; i < itemCount; i++)
            {
                char itemCode = buf[pos]; pos++;
                // The length is a raw char cast to short, so values above 32767 become negative;
                // the list branches then copy nothing and do not advance pos.
                short strLen = (short) buf[pos]; pos++;
                
                if (msgId == Constants.MSG_FRIENDS)
                { 
                    // Names are keyed by item code, so a repeated code replaces the earlier name.
                    WorldScreen.friendTable.put(new Integer((int) itemCode), new String(buf, pos, strLen));
                    pos += strLen;
                }
                else if (msgId == Constants.MSG_ACTOR_NAME)
                {
                    boolean success = false;
                    SpriteActor actor;
                    
                    // The name is stored with its length in nameBuffer[0] and its chars after it,
                    // so strLen must be below the buffer length to leave room.
                    if (null != (actor = Wonder.world.findActorCell(itemCode)) &&
                        strLen >= 0 && strLen < actor.nameBuffer.length)
                    {
                        actor.nameBuffer[0] = (char) strLen;
                        
                        for (short j = 1; j <= strLen; j++)
                        {
                            actor.nameBuffer[j] = buf[pos]; pos++;
                            success = true;
                        }
                    }
                    
                    // When no actor matches or the name is too long, the text is skipped so the
                    // next item stays aligned; a zero-length name also lands here but moves pos by
                    // 0.
                    if (!success)
                    { pos += strLen; }
                }
                else if (msgId == Constants.MSG_SETTINGS)
                {
                    // Settings items carry their value in the length field and have no text, so
                    // pos is not advanced; for example code 2 with length 5 sets channelFlags to
                    // 5.
                    if (itemCode == 1)
                    {
                        if (0 == strLen)
                        { GameConfig.pkAccepted = false; }
                        else
                        { GameConfig.pkAccepted = true; }
                    }
                    
                    if (itemCode == 2)
                    { GameConfig.channelFlags = strLen; }
                }
                else if (msgId == Constants.MSG_LIST_ONE ||
                    msgId == Constants.MSG_SKILLS || 
                    msgId == Constants.MSG_EQUIPMENT)
                {
                    // copyString truncates to strBuf.length, but pos still moves by the full
                    // strLen; with a 10-char strBuf and strLen 14, ten chars are kept and pos
                    // advances 14.
                    Codec.clearChars(strBuf);
                    
                    short copyLen = copyString(buf, pos, strLen, strBuf);
                    pos += (strLen > 0) ? strLen : 0;
                    
                    if (Constants.MSG_LIST_ONE == msgId)
                    { SelectionList.addListOneItem(new String(strBuf, 0, copyLen), itemCode); }
                    else if (msgId == Constants.MSG_SKILLS)
                    {                                   
                        WorldScreen.skillNames.addElement(new String(strBuf, 0, copyLen));
                        WorldScreen.skillKeys.addElement(String.valueOf((int) itemCode));
                    }
                    else if (msgId == Constants.MSG_EQUIPMENT)
                    {
                        WorldScreen.equipmentNames.addElement(new String(strBuf, 0, copyLen));
                        WorldScreen.equipmentKeys.addElement(String.valueOf((int) itemCode));
                    }
                }
                else
                {
                    Codec.clearChars(strBuf);
                    
                    short copyLen = copyString(buf, pos, strLen, strBuf);
                    pos += (strLen > 0) ? strLen : 0;
                    
                    Wonder.progressView.appendItem(new String(strBuf, 0, copyLen), itemCode);
                }
            }
            
            // Only MSG_SHOW_DIALOG and the default menu ids change the screen; the other ids just
            // update stored data.
            if (msgId == Constants.MSG_FRIENDS || msgId == Constants.MSG_ACTOR_NAME)
            { }
            else if (msgId == Constants.MSG_SHOW_DIALOG)
            { Wonder.showScreen(Wonder.dialog); }
            else if (msgId == Constants.MSG_SETTINGS || 
                Constants.MSG_LIST_ONE == msgId || 
                (msgId == Constants.MSG_SKILLS && Constants.STATE_BATTLE == Wonder.state) || 
                Constants.MSG_SKILLS == msgId || 
                Constants.MSG_EQUIPMENT == msgId)
            { }
            else
            { Wonder.showScreen(Wonder.progressView); }
        }
        catch (Exception e)
        {
        }
        catch (Throwable e)
        {
        }
        return pos;
    }
    
    private static short copyString(char[] src, short pos, short len, char[] dest)
    {
        // count is the smaller of len and dest.length; a negative len copies nothing and returns
        // 0.
        short count = (len < dest.length) ? len : (short) dest.length;
        
        for (short k = 0; k < count; k++)
        { dest[k] = src[pos + k]; }
        
        return (count > 0) ? count : 0;
    }
}
