-- 邮箱今日发送次数 +1
-- KEYS[1] 发送次数的KEY（哈希：邮箱 -> 次数），ARGV[1] 逗号连接的邮箱
-- 返回计数的邮箱数
local count = 0
for email in string.gmatch(ARGV[1], '[^,]+') do
    redis.call('HINCRBY', KEYS[1], email, 1)
    count = count + 1
end
return count
