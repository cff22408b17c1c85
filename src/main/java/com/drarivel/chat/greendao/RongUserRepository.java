/*
 * Looks up a user's profile, first in the local table and then from the user service. A cached row
 * is reported at once. Unless that row is fresh and ignoreCache is true, the profile is also
 * fetched, saved over the cached row or as a new one, and reported again, so a callback can get
 * onSuccess twice. DbManager.init must have run first.
 */
package com.drarivel.chat.greendao;

import android.text.TextUtils;

import com.drarivel.chat.network.RetrofitClient;
import com.drarivel.chat.network.info.UserApi;
import com.drarivel.chat.network.info.UserInfo;
import com.drarivel.chat.network.model.GenericResponse;

import org.greenrobot.greendao.query.QueryBuilder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 融云用户信息相关
 */
public class RongUserRepository {

    public static void loadRongUser(String userId, boolean ignoreCache, final RongUserCallback callback) {
        // Without a callback or a user id there is nothing to do, so neither onSuccess nor onError
        // is called.
        if (callback == null || TextUtils.isEmpty(userId)) {
            return;
        }
        //从数据库查找
        final QueryBuilder<RongUserBean> query = DbManager.getSession().getRongUserBeanDao().queryBuilder();
        query.where(RongUserBeanDao.Properties.RUserId.eq(userId));
        // Several rows may share a userId; limit(1) keeps unique() from failing on duplicates and
        // takes the first match.
        query.limit(1);
        final RongUserBean cached = query.unique();
        if (cached != null) {
            callback.onSuccess(cached);
        }

        // The fetch is skipped only when a fresh cached row exists and ignoreCache is true. With
        // ignoreCache false, the user is always fetched again.
        if (cached != null && !cached.isExpired() && ignoreCache) {
            return;
        }

        //没有从数据库找到或者已经过期重新拉取
        RetrofitClient.createService(UserApi.class).getUserInfo(userId).enqueue(new Callback<GenericResponse<UserInfo>>() {
            @Override
            public void onResponse(Call<GenericResponse<UserInfo>> call, Response<GenericResponse<UserInfo>> response) {
                UserInfo userInfo = null;
                if (null != response.body()) {
                    userInfo = response.body().result;
                }
                if (null == userInfo) {
                    // A missing body or a missing result is reported as an error through
                    // onFailure.
                    onFailure(call, new Throwable(""));
                    return;
                }
                //转换数据
                RongUserBean bean = cached != null ? cached : new RongUserBean();
                bean.setTimeMills(System.currentTimeMillis());
                bean.setUserId(userInfo.getUserId());
                bean.setUserName(userInfo.getNickName());
                bean.setUserIcon(userInfo.getAvatar());
                //保存和更新
                if (cached != null) {
                    DbManager.getSession().getRongUserBeanDao().update(bean);
                } else {
                    DbManager.getSession().getRongUserBeanDao().insert(bean);
                }
                //回调
                callback.onSuccess(bean);
            }

            @Override
            public void onFailure(Call<GenericResponse<UserInfo>> call, Throwable t) {
                callback.onError();
            }
        });
    }

    public interface RongUserCallback {
        void onSuccess(RongUserBean bean);

        void onError();
    }
}
