package com.valvalio.biz.priv;

/**
 * 权限校验接口
 * 
 */
public interface IBizPrivChecker {

    /**
     * 校验员工权限
     * 
     * @param staffId 员工工号
     * @param privId 权限标识
     * @return
     * @throws Exception
     */
    public boolean hasPriv(String staffId, String privId) throws Exception;

    /**
     * 校验员工权限
     * 
     * @param staffId 员工工号
     * @param privId 权限标识
     * @param privType 权限类型
     * @return
     * @throws Exception
     */
    public boolean hasPriv(String staffId, String privId, String privType) throws Exception;
}
