package com.dravanex.scale.level;

/**
 * <p>体脂等级计算器提供类</p>
 */
public class LevelEvaluatorProvider {

    private LevelEvaluator evaluator;

    private LevelEvaluatorProvider() {
    }

    public static LevelEvaluatorProvider getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Nothing here assigns the evaluator, so this returns null unless it is set elsewhere.
     */
    public LevelEvaluator getEvaluator() {
        return evaluator;
    }

    /**
     * Holder idiom: the single instance is created lazily and thread-safely on first getInstance
     * call.
     */
    private static class InstanceHolder {
        private static LevelEvaluatorProvider instance = new LevelEvaluatorProvider();
    }

}
