/*
 * Supplies one shared IBizPrivChecker. Its class name comes from the biz.priv.checker setting,
 * with BizPrivCheckerImpl as the fallback. The instance is created by reflection on the first call
 * and reused after that.
 */
package com.valvalio.biz.priv;

import com.valvalio.common.config.GlobalCfg;

/**
 * 校验器实例工厂
 * 
 */
public final class PrivCheckerFactory
{
    /** 权限校验实现类名 */
    private static final String checker = GlobalCfg.getProperty("biz.priv.checker",
            "com.valvalio.biz.priv.BizPrivCheckerImpl");

    private static IBizPrivChecker privchecker = null;

    /**
     * 获取权限校验器
     * 
     * @return 校验器实例
     * @throws Exception
     */
    public static final IBizPrivChecker getPrivChecker() throws Exception
    {
        if (null == privchecker)
        {
            // The second null check inside the lock stops two threads from both creating an
            // instance. The named class must cast to IBizPrivChecker and have an accessible
            // no-argument constructor, or the exception reaches the caller.
            synchronized (checker)
            {
                if (null == privchecker)
                {
                    privchecker = (IBizPrivChecker) Class.forName(checker).newInstance();
                }
            }
        }

        return privchecker;
    }
}
