/*
 * Relation row as VirtualDeviceRelationService returns it, adding how the value is counted and the
 * device type, device and column it relates to.
 */
package com.ho.business.vo.resp.virtualDeviceRelation;

import com.ho.business.entity.VirtualDeviceRelation;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 虚拟设备关联点
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class VirtualDeviceRelationResp extends VirtualDeviceRelation {

    /**
     * 2: 相减, 5: 平均, 其余: 相加
     */
    private Integer countMethod;

    private String relationDeviceType;

    private Integer relationDeviceId;

    private String relationCol;
}
