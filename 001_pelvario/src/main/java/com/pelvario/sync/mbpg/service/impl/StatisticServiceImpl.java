/*
 * Spring service for Statistic. ServiceImpl supplies every method and runs them through
 * StatisticMapper, so this class adds nothing of its own.
 */
package com.pelvario.sync.mbpg.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.pelvario.sync.mbpg.entity.Statistic;
import com.pelvario.sync.mbpg.mapper.StatisticMapper;
import com.pelvario.sync.mbpg.service.StatisticService;

import org.springframework.stereotype.Service;

@Service
public class StatisticServiceImpl extends ServiceImpl<StatisticMapper, Statistic> implements StatisticService {
}
