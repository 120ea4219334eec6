public final class TimedStep extends Item
{
    /** Effect script played on an actor; "" = none. With delay -1 it is queued by name instead. */
    public final String scene;

    /** Name passed to Cache.play; with delay -1 it is queued when scene is "". */
    public final String fallback;

    /** Narration text shown while the step waits; "" = none. */
    public final String target;

    /** -1 = queue scene/fallback by name; otherwise milliseconds before the step completes on its own. */
    public final short delay;

    /** Deadline for the delay — set on the first handleKey(). */
    private long deadline;

    public boolean update()
    {
        Actor res;
        // With delay -1 nothing is shown; scene takes priority over fallback as the queued name.
        if(delay == -1)
        {
            if(!scene.equals(""))
               dialog.backgroundName = scene;
            else if(!fallback.equals(""))
               dialog.backgroundName = fallback;
        }
        else
        {
            if(!scene.equals(""))
            {
                // Play on the listener, or on the speaker when the player is the listener.
                res = dialog.previousActor == dialog.actors[0] ? dialog.currentActor : dialog.previousActor;

                // Falls back to actors[1] when neither speaker nor listener is set.
                if(res == null)
                    res = dialog.actors[1];

                int width = res.sprite.getWidth();
                int x = res.sprite.getCenterX();
                int y = res.sprite.getCenterY();
                dialog.effect = new Effect(scene, x, y, width);
            }

            if(!fallback.equals(""))
                Cache.play(fallback, false);
        }

        dialog.dispatch(requirement);
        // A delay of 0 or below with no text completes at once; delay -1 also goes through here.
        if(target.equals("") && delay <= 0)
            // No delay and no text: continue straight away.
            return dialog.selectItem(requirement.key);

        // Show the text and wait in handleKey(); each run starts its own countdown.
        deadline = 0;
        dialog.header.setText(target);
        return false;
    }

    public boolean handleKey(int keyCode, int action)
    {
        long now = Game2.now();

        // The deadline is fixed on the first handleKey, so the countdown starts once waiting begins,
        // not at update().
        if(deadline == 0)
            deadline = now + delay;

        // With text present the step waits for input only, and the delay has no effect.
        if(target.equals("") && now >= deadline)
            return dialog.selectItem(requirement.key);

        if(dialog.header.handleKey(keyCode, action))
            return dialog.selectItem(requirement.key);

        return false;
    }

    public TimedStep(DataReader dr)
    {
        scene    = dr.readText();
        fallback = dr.readText();
        String targetCH = dr.readText();
        String targetEN = dr.readText();
        // The first string is used unless it is empty, then the second.
        target   = targetCH.equals("") ? targetEN : targetCH;
        delay    = dr.readShort();

        requirement = new Command(dr, false);
    }
}
