// Stand-in for Minecraft's Scoreboard: not part of the mod.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

/** Objectives by name, and each holder's score per objective (kept in memory). */
public class Scoreboard {
    private final Map<String, Objective> objectivesByName = new HashMap<>();
    private final Map<String, Map<Objective, Integer>> playerScores = new HashMap<>();

    public Objective getObjective(String name) { return objectivesByName.get(name); }

    public Objective addObjective(String name, ObjectiveCriteria criteria, Component displayName, ObjectiveCriteria.RenderType renderType, boolean displayAutoUpdate, NumberFormat numberFormat) {
        if (objectivesByName.containsKey(name)) throw new IllegalArgumentException("An objective with the name '" + name + "' already exists!");
        Objective objective = new Objective(this, name, criteria, displayName, renderType, displayAutoUpdate, numberFormat);
        objectivesByName.put(name, objective);
        return objective;
    }

    public ScoreAccess getOrCreatePlayerScore(ScoreHolder holder, Objective objective) {
        Map<Objective, Integer> scores = playerScores.computeIfAbsent(holder.getScoreboardName(), k -> new HashMap<>());
        scores.putIfAbsent(objective, 0);
        return new ScoreAccess() {
            @Override public int get() { return scores.get(objective); }
            // Unlike Minecraft's score access, set only stores the value. Minecraft's also calls
            // the scoreboard's onScoreChanged hook.
            @Override public void set(int value) { scores.put(objective, value); }
        };
    }
}
