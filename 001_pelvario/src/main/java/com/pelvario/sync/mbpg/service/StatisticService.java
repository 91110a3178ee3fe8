/*
 * Service contract for Statistic, with only IService's generic methods.
 */
package com.pelvario.sync.mbpg.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.pelvario.sync.mbpg.entity.Statistic;

public interface StatisticService extends IService<Statistic> {
}
