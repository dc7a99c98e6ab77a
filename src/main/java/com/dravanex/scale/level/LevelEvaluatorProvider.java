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
     * 设置等级计算器
     */
    public void setEvaluator(LevelEvaluator evaluator) {

        // Passing null goes back to the default evaluator.
        this.evaluator = evaluator;
    }

    /**
     * Returns null until an evaluator is set.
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
