-- 检测邮箱今日发送次数是否达到上限
-- KEYS[1] 发送次数的KEY（哈希：邮箱 -> 次数）
-- ARGV[1] 每日上限，ARGV[2] 逗号连接的邮箱，ARGV[3] 距今日结束的秒数
-- 返回达到上限的邮箱（逗号连接），没有则返回空字符串
local limit = tonumber(ARGV[1])
local excludes = {}
for email in string.gmatch(ARGV[2], '[^,]+') do
    -- 先写入0，使KEY从当天第一封营销邮件起就存在并带上过期时间
    redis.call('HSETNX', KEYS[1], email, 0)
    if tonumber(redis.call('HGET', KEYS[1], email)) >= limit then
        table.insert(excludes, email)
    end
end
if redis.call('TTL', KEYS[1]) == -1 then
    redis.call('EXPIRE', KEYS[1], math.max(tonumber(ARGV[3]), 1))
end
return table.concat(excludes, ',')
