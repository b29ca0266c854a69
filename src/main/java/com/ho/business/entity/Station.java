/*
 * A station row, which StationService looks up by its sn.
 */
package com.ho.business.entity;

import lombok.Data;

/**
 * 电站
 */
@Data
public class Station {

    private Integer id;

    private Integer groupId;

    private String sn;
}
