package com.telvator.bfglib.bfgGdpr;

public interface bfgPolicyListener
{
    /**
     * Called before the SDK shows a policy question to the player.
     */
    void willShowPolicies();

    /**
     * Called once the player's policy answers are known.
     */
    void onPoliciesCompleted();
}
