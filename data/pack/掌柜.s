# the shop; with little money the shopkeeper says so first
4A 0
09 money[19,1
01 掌柜,客官，铜钱可不够啊。,4,0,
31 1
01 掌柜,客官要些什么？,1,0,
22 4,0
01 掌柜,慢走！,1,0,
