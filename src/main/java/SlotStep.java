public class SlotStep extends Item
{
    public String text;
    public final byte slot;
    /** Emotion set on the slot's actor when the step runs. */
    public final byte emotion;

    /** Set once the command has been run after half of the text was revealed. */
    private boolean sent;

    public boolean update()
    {
        // Slot -1 makes the player the speaker, clears the listener and continues without any
        // text.
        if(slot == -1)
        {
        dialog.currentActor = dialog.actors[0];
        dialog.previousActor = null;
        dialog.dispatch(requirement);
        return dialog.selectItem(requirement.key);
        }

        else
        {
            Actor targetActor = dialog.actors[slot];
            targetActor.setEmotion(emotion, 4000);

            if(dialog.currentActor != targetActor)
            {
                // When the player speaks, the previous speaker becomes the listener; otherwise the
                // player listens.
                if(targetActor == dialog.actors[0])
                    dialog.previousActor = dialog.currentActor;
                    else
                    dialog.previousActor = dialog.actors[0];

                dialog.currentActor = targetActor;
            }

            dialog.currentActor.thinking = false;

            // text must not be empty, or charAt(0) throws.
            char prefix = text.charAt(0);
            if(prefix == '+')
            {
                dialog.currentActor.thinking = true;

                // A lone "+" sets thinking without showing any text.
                if(text.length() == 1)
                {
                dialog.dispatch(requirement);
                return dialog.selectItem(requirement.key);
                }

            dialog.header.setText(text.substring(1));
            }

            else if(prefix == '|')
            {
                // Multi-option narration: |opt1|opt2|opt3 — show one of them, picked anew each run.
                dialog.header.setText(pickVariant(text));
            }
            else
                dialog.header.setText(text);

            return false;
        }
    }

    /** Pick one |...| variant. Text of the form "|A|B|C" returns one
     *  of "A","B","C", chosen by Game2.random. Returns the text unchanged if
     *  it doesn't start with '|'. */
    private static String pickVariant(String s)
    {
        if(s.length() < 1 || s.charAt(0) != '|')
            return s;

        // Count the segments after the leading '|'.
        int total = 1;
        // The segment count is one more than the '|' characters after index 0; "|A|B" gives 2.
        int len   = s.length();
        for(int i = 1; i < len; i++)
            if(s.charAt(i) == '|')
                total++;

        // Assumed to return a value from 1 to total.
        int pick  = Game2.randomInt(1, total);
        int start = 1;          // skip leading '|'
        int end   = 0;
        while(start < len)
        {
            end = s.indexOf('|', start);
            if(end < 0) end = len;
            if(pick <= 1)
                break;
            start = end + 1;  // skip the '|'
            pick--;
        }

        return s.substring(start, end);
    }

    public boolean handleKey(int keyCode, int action)
    {
        int chars = dialog.header.getProgress();

        // The command runs once, after at least half of the text has been revealed (getProgress is
        // a percentage), even if the text is still revealing.
        if(!sent && chars >= 50)
        {
            dialog.dispatch(requirement);

            sent = true;
        }
        
        if(dialog.header.handleKey(keyCode, action))
            return dialog.selectItem(requirement.key);
        else
            return false;

    }


    public final Actor getActor()
    {
        return slot == -1 ? null : dialog.actors[slot];
    }

    public Widget getWidget(){   return dialog.header;}

    public SlotStep(DataReader dr, boolean terminator)
    {
        text           = dr.readText();
        // A terminator step always uses slot 0 and reads no command.
        slot           = terminator ? 0 : dr.readByte();
        emotion        = dr.readByte();

        if(!terminator)
            requirement = new Command(dr, false);
    }

}
