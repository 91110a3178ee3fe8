/*
 * MyBatis mapper for Statistic; every query it offers comes from BaseMapper.
 */
package com.pelvario.sync.mbpg.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.pelvario.sync.mbpg.entity.Statistic;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface StatisticMapper extends BaseMapper<Statistic> {
}
